/*
 * A no-argument function object whose every call runs DashboardViewModel.askRestart.
 */
package com.welriro.wolfos.ui.dashboard

internal class AskRestartAction(private val viewModel: DashboardViewModel) : () -> Unit {
    override fun invoke() = viewModel.askRestart()
}
