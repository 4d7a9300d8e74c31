/*
 * Forwards a saved wallpaper entry to the view model's applySaved, as a function object.
 */
package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.SavedWallpaper

internal class SavedApplier(
    private val viewModel: WallpaperViewModel,
) : (SavedWallpaper) -> Unit {
    override fun invoke(saved: SavedWallpaper) {
        viewModel.applySaved(saved)
    }
}
