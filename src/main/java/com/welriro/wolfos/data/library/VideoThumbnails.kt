package com.welriro.wolfos.data.library

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pulls a single frame out of a video so it can be used as a still.
 *
 * Frames are cached as JPEG files in the app's cache directory.
 */
class VideoThumbnails(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Returns a local file holding the frame, or null if no frame could be extracted.
     */
    suspend fun frameFor(id: String, url: String): File? = withContext(ioDispatcher) {
        // Keyed only by id, so a later call with a new url under an old id still gets the old
        // frame.
        val out = File(directory(), "$id.jpg")
        // A non-empty file counts as a cached frame and is returned without opening the url; an
        // empty one is rewritten.
        if (out.isFile && out.length() > 0) return@withContext out

        val retriever = MediaMetadataRetriever()
        try {
            val headers = emptyMap<String, String>()
            retriever.setDataSource(url, headers)

            // One second in, snapped to the nearest sync frame.
            val frame = retriever.getFrameAtTime(
                FRAME_AT_MICROS,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return@withContext null

            out.outputStream().use { sink ->
                frame.compress(Bitmap.CompressFormat.JPEG, QUALITY, sink)
            }
            frame.recycle()
            out
        } catch (t: Throwable) {
            // Unreadable clips are logged and dropped, along with any partial file.
            Log.w(TAG, "no frame for $url: ${t.message}")
            // Deleting a partial file keeps the cache check above from handing out a truncated
            // JPEG next time.
            out.delete()
            null
        } finally {
            // A failing release must not replace the frame or null already returned.
            runCatching { retriever.release() }
        }
    }

    private fun directory(): File =
        File(context.cacheDir, DIRECTORY).apply { mkdirs() }

    private companion object {
        const val TAG = "VideoThumbnails"
        const val DIRECTORY = "wallpaper-frames"
        const val FRAME_AT_MICROS = 1_000_000L
        const val QUALITY = 85
    }
}
