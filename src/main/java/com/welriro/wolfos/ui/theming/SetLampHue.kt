/*
 * Turns setLampHue into a (zone, hue) callback that forwards both arguments unchanged.
 */
package com.welriro.wolfos.ui.theming

import com.welriro.wolfos.core.model.LampZone

internal class SetLampHue(private val viewModel: ThemingViewModel) : (LampZone, Int) -> Unit {
    override fun invoke(zone: LampZone, hue: Int) = viewModel.setLampHue(zone, hue)
}
