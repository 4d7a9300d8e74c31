package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.RunningWindow

/**
 * Forwards the given window to bringToFront; the window is not checked here.
 */
private class BringToFrontRef(private val viewModel: HomeViewModel) : (RunningWindow) -> Unit {
    override fun invoke(window: RunningWindow) = viewModel.bringToFront(window)
}
