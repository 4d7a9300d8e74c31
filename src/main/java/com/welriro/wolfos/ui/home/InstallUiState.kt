package com.welriro.wolfos.ui.home

import androidx.annotation.StringRes
import com.welriro.wolfos.core.model.CarDisplay

/**
 * Where the "install" flow currently is, so the Home blade can render the right thing: the display
 * picker, the "now use the selector" instructions, a progress bar, the result, or nothing.
 */
sealed interface InstallUiState {
    /** Nothing of the install flow is shown. */
    data object Hidden : InstallUiState

    /** The user is picking which display to install to. */
    data object ChoosingDisplay : InstallUiState

    /** The chosen display, waiting for the file — show "now use the selector" for [display]. */
    data class AwaitingFile(val display: CarDisplay?) : InstallUiState

    /** Copying the file to the head-unit — [fraction] in 0f..1f. */
    data class Copying(val fraction: Float) : InstallUiState

    /** The head-unit is installing it. */
    data class Installing(val appLabel: String?) : InstallUiState

    /** Pushed and installed. */
    data class Done(val appLabel: String?) : InstallUiState

    /** Something failed; [messageRes] is the error to show. [detail] appends the real cause when present. */
    data class Failed(
        @param:StringRes val messageRes: Int,
        val detail: String? = null,
    ) : InstallUiState

    /** True while a push is actually running (copying or installing). */
    val isBusy: Boolean
        get() = this is Copying || this is Installing
}
