package com.welriro.wolfos.ui.split

/**
 * Forwards a grab to the view model wherever a () -> Unit is expected.
 */
private class SeamGrabbedCallback(
    private val viewModel: SplitViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.onSeamGrabbed()
}
