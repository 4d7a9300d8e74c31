package com.welriro.wolfos.ui.home

/**
 * Calls refreshApps on the held view model every time it is invoked.
 */
private class RefreshAppsRef(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.refreshApps()
}
