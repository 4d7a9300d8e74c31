/*
 * A (Boolean) -> Unit that passes each value to DashboardViewModel.setRoamingEnabled.
 */
package com.welriro.wolfos.ui.dashboard

internal class RoamingEnabledSetter(private val viewModel: DashboardViewModel) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setRoamingEnabled(v)
}
