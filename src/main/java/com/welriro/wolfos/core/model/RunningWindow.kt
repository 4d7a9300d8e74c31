package com.welriro.wolfos.core.model

/**
 * A WelriRo window, with the display and mode it was launched with.
 */
data class RunningWindow(
    val instanceId: String,
    val app: CarApp,
    val displayId: Int,
    val mode: WindowMode,
    val minimized: Boolean,
    val launchedAt: Long,
    /**
     * The Android user the window belongs to, or null when it is not known.
     */
    val userId: Int? = null,
    /**
     * True for an entry that is only known from recents rather than a running window.
     */
    val recentOnly: Boolean = false,
)
