/*
 * Function object that forwards each call to the view model's onInstallDismissed.
 */
package com.welriro.wolfos.ui.home

private class InstallDismissedAltRef(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.onInstallDismissed()
}
