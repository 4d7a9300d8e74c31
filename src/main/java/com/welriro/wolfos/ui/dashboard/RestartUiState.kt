package com.welriro.wolfos.ui.dashboard

/** State of the restart-countdown modal. */
data class RestartUiState(
    val open: Boolean = false,
    val secondsLeft: Int = 0,
    val restarting: Boolean = false,
    /** String-resource id for the failure message, or null. */
    val failureRes: Int? = null,
)
