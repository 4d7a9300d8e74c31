/*
 * Brings one fixed running window to the front through the view model's window launcher and
 * returns its result.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.RunningWindow

class BringToFrontResult(
    private val model: HomeViewModel,
    private val window: RunningWindow,
) {
    fun invoke(): LaunchResult = model.windowLauncher.bringToFront(window)
}
