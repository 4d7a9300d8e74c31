package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.RunningWindow

/**
 * Closes exactly the window passed in, by delegating to closeWindow.
 */
private class CloseWindowRef(private val viewModel: HomeViewModel) : (RunningWindow) -> Unit {
    override fun invoke(window: RunningWindow) = viewModel.closeWindow(window)
}
