/*
 * Exposes the view model's clearCurrent as a callback with no arguments.
 */
package com.welriro.wolfos.ui.wallpaper

internal class CurrentClearer(
    private val viewModel: WallpaperViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearCurrent()
    }
}
