/*
 * Wraps the view model's cluster vignette setter as a callback that takes a percent.
 */
package com.welriro.wolfos.ui.wallpaper

internal class ClusterVignetteSetter(
    private val viewModel: WallpaperViewModel,
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        viewModel.setClusterVignette(percent)
    }
}
