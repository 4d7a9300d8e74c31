package com.welriro.wolfos.core.model

import java.io.File

/**
 * One saved wallpaper.
 *
 * @param file the wallpaper asset.
 * @param still an optional still image for the wallpaper.
 */
data class SavedWallpaper(
    val id: String,
    val name: String,
    val kind: WallpaperKind,
    val file: File,
    val still: File?,
    val savedAtMs: Long,
)
