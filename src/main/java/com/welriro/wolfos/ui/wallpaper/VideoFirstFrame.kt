package com.welriro.wolfos.ui.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The video's first frame as a Bitmap, read off the main thread; null when
 * there is no source.
 */
internal suspend fun videoFirstFrame(context: Context, source: String?): Bitmap? =
    if (source == null) null else withContext(Dispatchers.IO) { firstFrame(context, source) }

/** Blocking grab of the first frame of the video at [source] (a config uri); null on failure. */
internal fun firstFrame(context: Context, source: String): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, Uri.parse(source))
        retriever.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    } catch (error: Exception) {
        null
    } finally {
        runCatching { retriever.release() }
    }
}
