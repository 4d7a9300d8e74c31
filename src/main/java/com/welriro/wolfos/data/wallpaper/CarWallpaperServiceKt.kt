@file:JvmName("CarWallpaperServiceKt")

package com.welriro.wolfos.data.wallpaper

import androidx.media3.common.C
import com.welriro.wolfos.core.model.WallpaperScaleMode

/**
 * `COVER` fills the surface and crops whatever does not fit. `FIT` shows
 * all of the picture and letterboxes.
 */
internal fun videoScaling(mode: WallpaperScaleMode): Int = when (mode) {
    WallpaperScaleMode.COVER -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
    WallpaperScaleMode.FIT -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
}

/**
 * The wait after a failure is this step times the consecutive failure count.
 */
internal const val RETRY_STEP_MS = 2_000L

/**
 * The 15th consecutive failure reaches this cap.
 */
internal const val RETRY_MAX_MS = 30_000L
