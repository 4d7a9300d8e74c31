/*
 * Closes one fixed running window through the view model's window launcher and returns the
 * launcher's result.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.RunningWindow

class CloseWindowResult(
    private val model: HomeViewModel,
    private val window: RunningWindow,
) {
    fun invoke(): LaunchResult = model.windowLauncher.close(window)
}
