/*
 * Either raises an already open window or starts the app on the target display with the requested
 * window mode.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.RunningWindow
import com.welriro.wolfos.core.model.WindowMode

class LaunchSecondResult(
    private val open: RunningWindow?,
    private val model: HomeViewModel,
    private val app: CarApp,
    private val target: CarDisplay,
    private val mode: WindowMode,
) {
    /**
     * With a non-null open window the app is not launched again; a null one falls through to
     * launch.
     */
    fun invoke(): LaunchResult = open?.let { model.windowLauncher.bringToFront(it) }
        ?: model.windowLauncher.launch(app, target, mode)
}
