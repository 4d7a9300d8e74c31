/*
 * Turns setLampBrightness into a (zone, brightness) callback that forwards both arguments
 * unchanged to the view model.
 */
package com.welriro.wolfos.ui.theming

import com.welriro.wolfos.core.model.LampZone

internal class SetLampBrightness(private val viewModel: ThemingViewModel) : (LampZone, Int) -> Unit {
    override fun invoke(zone: LampZone, brightness: Int) =
        viewModel.setLampBrightness(zone, brightness)
}
