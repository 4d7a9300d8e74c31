package com.welriro.wolfos.data.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import com.welriro.wolfos.core.model.WallpaperCrop

/**
 * Renders a crop of an image into a bitmap of an exact size. The crop is given in fractions of
 * the source; edges past 0..1 (a FIT crop) leave black bands.
 */
class WallpaperCropRenderer(private val context: Context) {

    /** Null when the source can't be decoded or the crop or size is empty. */
    fun render(source: Uri, crop: WallpaperCrop, width: Int, height: Int): Bitmap? {
        val cropWidth = crop.right - crop.left
        val cropHeight = crop.bottom - crop.top
        if (width <= 0 || height <= 0 || cropWidth <= 0f || cropHeight <= 0f) return null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decode(source, bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        if (srcW <= 0 || srcH <= 0) return null

        // Downsampled so the cropped part still covers the output at full resolution.
        val decoded = decode(
            source,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSizeFor(srcW * cropWidth, srcH * cropHeight, width, height)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        ) ?: return null
        return try {
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            canvas.drawColor(android.graphics.Color.BLACK)
            // The whole image, placed so that the crop's edges land on the output's edges.
            val left = -crop.left / cropWidth * width
            val top = -crop.top / cropHeight * height
            val image = RectF(left, top, left + width / cropWidth, top + height / cropHeight)
            canvas.drawBitmap(decoded, null, image, Paint(Paint.FILTER_BITMAP_FLAG))
            result
        } finally {
            decoded.recycle()
        }
    }

    private fun decode(source: Uri, options: BitmapFactory.Options): Bitmap? = runCatching {
        context.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    private fun sampleSizeFor(cropW: Float, cropH: Float, targetW: Int, targetH: Int): Int {
        var sample = 1
        while (cropW / (sample * 2) >= targetW && cropH / (sample * 2) >= targetH) sample *= 2
        return sample
    }
}
