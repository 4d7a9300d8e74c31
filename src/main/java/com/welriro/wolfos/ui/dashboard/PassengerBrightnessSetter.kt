/*
 * An (Int) -> Unit that hands each integer it receives, unchanged, to
 * WallpaperViewModel.setPassengerBrightness.
 */
package com.welriro.wolfos.ui.dashboard

import com.welriro.wolfos.ui.wallpaper.WallpaperViewModel

internal class PassengerBrightnessSetter(private val viewModel: WallpaperViewModel) : (Int) -> Unit {
    override fun invoke(v: Int) = viewModel.setPassengerBrightness(v)
}
