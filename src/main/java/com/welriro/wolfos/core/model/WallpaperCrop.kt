/*
 * Holds the four float edges of a wallpaper crop rectangle.
 */
package com.welriro.wolfos.core.model

data class WallpaperCrop(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
