/*
 * Forwards a toggle's checked state to the view model's setPassengerAmbient.
 */
package com.welriro.wolfos.ui.wallpaper

internal class PassengerAmbientSetter(
    private val viewModel: WallpaperViewModel,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        viewModel.setPassengerAmbient(checked)
    }
}
