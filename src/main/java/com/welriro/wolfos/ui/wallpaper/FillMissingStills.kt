package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.LibraryWallpaper
import com.welriro.wolfos.core.model.WallpaperKind
import kotlinx.coroutines.flow.update
import java.io.File

internal suspend fun fillMissingStills(history: List<LibraryWallpaper>, model: WallpaperViewModel) {
    // Only videos without a preview need an extracted frame.
    val videos = history.filter { it.kind == WallpaperKind.VIDEO && it.previewUrl == null }
    // Frames are extracted one video at a time, in history order.
    for (wall in videos) {
        val result: File? = model.videoThumbnails.frameFor(wall.id, wall.url)
        if (result != null) {
            // update applies atomically and publishes each still as soon as it exists; a null
            // frame leaves that video without one.
            model._libraryState.update { current ->
                current.copy(stills = current.stills + (wall.id to result.path))
            }
        }
    }
}
