/*
 * Forwards a selected display id to the view model's selectDisplay call.
 */
package com.welriro.wolfos.ui.wallpaper

internal class DisplaySelector(
    private val viewModel: WallpaperViewModel,
) : (Int) -> Unit {
    override fun invoke(displayId: Int) {
        viewModel.selectDisplay(displayId)
    }
}
