package com.welriro.wolfos.ui.split

/**
 * Passes both pane arguments to the view model's swap in the same order.
 */
private class SwapCallback(
    private val viewModel: SplitViewModel,
) : (Int, Int) -> Unit {
    override fun invoke(paneA: Int, paneB: Int) = viewModel.swap(paneA, paneB)
}
