/*
 * A (Boolean) -> Unit that passes each value to DashboardViewModel.setHotspotEnabled.
 */
package com.welriro.wolfos.ui.dashboard

internal class HotspotEnabledSetter(private val viewModel: DashboardViewModel) : (Boolean) -> Unit {
    override fun invoke(v: Boolean) = viewModel.setHotspotEnabled(v)
}
