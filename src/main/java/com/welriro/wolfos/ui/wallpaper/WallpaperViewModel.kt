/*
 * A config uses a saved wallpaper when its uri or sourceUri equals that file's URI.
 */
package com.welriro.wolfos.ui.wallpaper

import android.net.Uri
import com.welriro.wolfos.core.model.SavedWallpaper
import com.welriro.wolfos.core.model.WallpaperConfig

fun WallpaperConfig.uses(wallpaper: SavedWallpaper): Boolean {
    val uri = Uri.fromFile(wallpaper.file).toString()
    return this.uri == uri || sourceUri == uri
}
