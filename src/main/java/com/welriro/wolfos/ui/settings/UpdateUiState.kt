/*
 * Models each stage of the app-update flow as one sealed type, so a `when` over it must handle
 * every case. Only Checking, Downloading and Installing count as busy; the failure states carry a
 * string resource plus optional detail.
 */
package com.welriro.wolfos.ui.settings

import androidx.annotation.StringRes
import com.welriro.wolfos.core.model.UpdateRelease

/** What the update UI is currently showing. */
sealed interface UpdateUiState {
    data object Idle : UpdateUiState

    data object Checking : UpdateUiState

    data object UpToDate : UpdateUiState

    data class Available(val release: UpdateRelease) : UpdateUiState

    /**
     * Holds whatever fraction it is given; nothing here clamps it to a range.
     */
    data class Downloading(val fraction: Float) : UpdateUiState

    data class Installing(val appLabel: String?) : UpdateUiState

    data object Installed : UpdateUiState

    data class NoPrivilege(val downloadAddress: String) : UpdateUiState

    /**
     * Detail defaults to null when only the resource message is shown.
     */
    data class CheckFailed(@StringRes val messageRes: Int, val detail: String? = null) : UpdateUiState

    data class UpdateFailed(@StringRes val messageRes: Int, val detail: String? = null) : UpdateUiState

    /** True while an update flow is in progress. */
    val isBusy: Boolean
        get() = this is Checking || this is Downloading || this is Installing
}
