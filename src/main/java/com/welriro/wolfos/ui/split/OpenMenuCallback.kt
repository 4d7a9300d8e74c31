package com.welriro.wolfos.ui.split

/**
 * Passes paneId to the view model as given, including null.
 */
private class OpenMenuCallback(
    private val viewModel: SplitViewModel,
) : (Int?) -> Unit {
    override fun invoke(paneId: Int?) = viewModel.openMenu(paneId)
}
