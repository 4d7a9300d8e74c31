/*
 * Forwards a chosen scale mode to the view model's setScaleMode, as a function object.
 */
package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.WallpaperScaleMode

internal class ScaleModeSetter(
    private val viewModel: WallpaperViewModel,
) : (WallpaperScaleMode) -> Unit {
    override fun invoke(mode: WallpaperScaleMode) {
        viewModel.setScaleMode(mode)
    }
}
