/*
 * An (Int) -> Unit that hands each integer it receives, unchanged, to
 * WallpaperViewModel.setClusterOpacity.
 */
package com.welriro.wolfos.ui.dashboard

import com.welriro.wolfos.ui.wallpaper.WallpaperViewModel

internal class ClusterOpacitySetter(private val viewModel: WallpaperViewModel) : (Int) -> Unit {
    override fun invoke(v: Int) = viewModel.setClusterOpacity(v)
}
