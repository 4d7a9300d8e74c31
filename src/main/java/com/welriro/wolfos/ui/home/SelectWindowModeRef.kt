package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.WindowMode

/**
 * Forwards the selected window mode to onSelectWindowMode without changing it.
 */
private class SelectWindowModeRef(private val viewModel: HomeViewModel) : (WindowMode) -> Unit {
    override fun invoke(mode: WindowMode) = viewModel.onSelectWindowMode(mode)
}
