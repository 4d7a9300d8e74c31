package com.welriro.wolfos.ui.engine

import android.content.res.Resources
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Decoded car photos, cached by resource and sample size. A failed decode returns null (and is
 * not cached, so a transient failure is retried next time).
 */
internal object CarBitmaps {

    /**
     * LruCache's default size counts entries, so at most 16 decoded bitmaps are kept, whatever
     * their pixel size. The least recently used one is evicted first.
     */
    private val cache = LruCache<String, ImageBitmap>(16)

    /**
     * The sample size is part of the key, so the same drawable decoded at 1 and at 2 is held as
     * two entries, e.g. "<id>/1" and "<id>/2".
     */
    private fun key(@DrawableRes image: Int, inSampleSize: Int) = "$image/$inSampleSize"

    /** Synchronous hit — the fast path for already-decoded photos. Never decodes. */
    fun cached(@DrawableRes image: Int, inSampleSize: Int): ImageBitmap? =
        cache.get(key(image, inSampleSize))

    /**
     * Decode (or return the cached) bitmap for [image]. Call off the main thread.
     */
    fun load(resources: Resources, @DrawableRes image: Int, inSampleSize: Int): ImageBitmap? {
        cached(image, inSampleSize)?.let { return it }
        // runCatching turns any decode throwable into null, and decodeResource returns null when
        // it cannot decode. Either way nothing is cached.
        val decoded = runCatching {
            val options = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
            BitmapFactory.decodeResource(resources, image, options)
        }.getOrNull() ?: return null
        val bitmap = decoded.asImageBitmap()
        cache.put(key(image, inSampleSize), bitmap)
        return bitmap
    }
}
