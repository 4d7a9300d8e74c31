/*
 * Shows an app on a target display by reusing a given open window, or by launching the app there
 * in the chosen window mode.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.RunningWindow
import com.welriro.wolfos.core.model.WindowMode

class LaunchFirstResult(
    private val open: RunningWindow?,
    private val model: HomeViewModel,
    private val app: CarApp,
    private val target: CarDisplay,
    private val mode: WindowMode,
) {
    /**
     * Launch runs only when no open window was passed, because the front-bringing result is never
     * null.
     */
    fun invoke(): LaunchResult = open?.let { model.windowLauncher.bringToFront(it) }
        ?: model.windowLauncher.launch(app, target, mode)
}
