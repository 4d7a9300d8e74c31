/*
 * Forwards each chosen crop to the view model's applyCrop, as a function object.
 */
package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.WallpaperCrop

internal class CropApplier(
    private val viewModel: WallpaperViewModel,
) : (WallpaperCrop) -> Unit {
    override fun invoke(crop: WallpaperCrop) {
        viewModel.applyCrop(crop)
    }
}
