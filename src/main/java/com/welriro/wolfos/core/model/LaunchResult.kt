package com.welriro.wolfos.core.model

/** Outcome of attempting to launch an app. */
sealed interface LaunchResult {
    data object Success : LaunchResult

    data object PrivilegeRequired : LaunchResult

    /**
     * throwable defaults to null, so a failure may carry no cause.
     */
    data class Failed(val throwable: Throwable? = null) : LaunchResult
}
