package com.welriro.wolfos.ui.util

import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.LaunchResult

/**
 * What the home screen tells the user after they try to open an app: the result, the app's label,
 * and the display it was (or would be) targeted at.
 */
data class LaunchEvent(
    val result: LaunchResult,
    val appLabel: String,
    val display: CarDisplay?,
    val isLaunch: Boolean = true,
    /**
     * Whether the app actually surfaced. Defaults to [isLaunch] when not given.
     */
    val opened: Boolean = isLaunch,
)
