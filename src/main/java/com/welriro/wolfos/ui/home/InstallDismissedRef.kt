package com.welriro.wolfos.ui.home

/**
 * Invoking this only calls onInstallDismissed on the held view model.
 */
private class InstallDismissedRef(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.onInstallDismissed()
}
