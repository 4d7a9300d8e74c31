package com.welriro.wolfos.ui.wallpaper

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The video's first frame as a Bitmap, read off the main thread; null when
 * there is no source.
 */
internal suspend fun videoFirstFrame(context: Context, source: String?): Bitmap? =
    if (source == null) null else withContext(Dispatchers.IO) { firstFrame(context, source) }
