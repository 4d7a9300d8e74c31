package com.welriro.wolfos.ui.home

import androidx.annotation.StringRes
import com.welriro.wolfos.core.model.CarApp

/**
 * The Move (another screen) flow for one app.
 */
sealed interface MoveUiState {
    /** No move in progress / screen closed. */
    data object Hidden : MoveUiState

    /**
     * Browsing to pick a destination. [targets] may not yet reflect which include the app;
     * [checking] is true while the per-target presence check runs.
     */
    data class Choosing(
        val app: CarApp,
        val targets: List<MoveTarget>,
        val checking: Boolean,
    ) : MoveUiState

    /** The move to [target] is running. */
    data class Installing(val app: CarApp, val target: MoveTarget) : MoveUiState

    /**
     * The move to [target] finished; [isBusy] is false again.
     */
    data class Done(val app: CarApp, val target: MoveTarget) : MoveUiState

    /**
     * The move to [target] failed; [messageRes] is the error to show, and [detail] adds the real
     * cause when present.
     */
    data class Failed(
        val app: CarApp,
        val target: MoveTarget,
        @param:StringRes val messageRes: Int,
        val detail: String? = null,
    ) : MoveUiState

    /** True while a move is running. */
    val isBusy: Boolean get() = this is Installing
}
