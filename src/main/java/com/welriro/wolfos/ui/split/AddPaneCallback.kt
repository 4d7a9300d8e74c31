package com.welriro.wolfos.ui.split

/**
 * Forwards to the view model wherever a plain () -> Unit callback is expected.
 */
private class AddPaneCallback(
    private val viewModel: SplitViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.addPane()
}
