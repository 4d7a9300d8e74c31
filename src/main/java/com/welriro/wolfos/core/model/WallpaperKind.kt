/*
 * Tells whether a wallpaper is a still image or a video.
 */
package com.welriro.wolfos.core.model

enum class WallpaperKind {
    IMAGE,
    VIDEO
}
