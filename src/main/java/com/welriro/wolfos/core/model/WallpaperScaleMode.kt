/*
 * Lists the two wallpaper scale modes, FIT and COVER.
 */
package com.welriro.wolfos.core.model

enum class WallpaperScaleMode {
    FIT,
    COVER
}
