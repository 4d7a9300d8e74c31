package com.welriro.wolfos.ui.home

/**
 * Invoking this only calls onMoveDismissed; it takes no arguments.
 */
private class MoveDismissedRef(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.onMoveDismissed()
}
