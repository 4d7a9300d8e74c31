package com.welriro.wolfos.ui.split

/**
 * Forwards a release to the view model wherever a () -> Unit is expected.
 */
private class SeamReleasedCallback(
    private val viewModel: SplitViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.onSeamReleased()
}
