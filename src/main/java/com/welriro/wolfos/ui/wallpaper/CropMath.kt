package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.WallpaperCrop
import com.welriro.wolfos.core.model.WallpaperScaleMode
import kotlin.ranges.coerceIn

/**
 * Pure maths behind the crop tool. Everything here deals in fractions of the source image.
 */
object CropMath {

    /** How far in the user may zoom. */
    private const val MAX_ZOOM = 8f

    /** The crop a scale mode starts from, before anyone touches it. */
    fun preset(mode: WallpaperScaleMode, imageAspect: Float, screenAspect: Float): WallpaperCrop {
        val width = when (mode) {
            WallpaperScaleMode.COVER -> coverWidth(imageAspect, screenAspect)
            WallpaperScaleMode.FIT -> fitWidth(imageAspect, screenAspect)
        }
        return centred(width, imageAspect, screenAspect)
    }

    /**
     * The crop after applying a pan and a zoom. Zooming is anchored on where the two fingers sit,
     * not on the middle of the screen, so the part of the photo under the fingers stays put.
     *
     * @param panX horizontal drag in screen pixels
     * @param panY vertical drag in screen pixels
     * @param frameWidth width of the crop frame on screen, in pixels; pan and centroid are measured
     *   against it
     */
    fun transform(
        crop: WallpaperCrop,
        imageAspect: Float,
        screenAspect: Float,
        frameWidth: Float,
        frameHeight: Float,
        centroidX: Float,
        centroidY: Float,
        panX: Float,
        panY: Float,
        zoom: Float,
    ): WallpaperCrop {
        // Guards against division by zero and a flipped crop; such gestures leave the crop
        // unchanged.
        if (frameWidth <= 0f || frameHeight <= 0f || zoom <= 0f) return crop

        val oldWidth = crop.right - crop.left
        val oldHeight = crop.bottom - crop.top

        // Shrinking the crop zooms in: zoom 2 halves the width. The crop never grows past fit or
        // shrinks below an eighth of cover.
        val width = (oldWidth / zoom).coerceIn(coverWidth(imageAspect, screenAspect) / MAX_ZOOM, fitWidth(imageAspect, screenAspect))
        val height = heightFor(width, imageAspect, screenAspect)

        val anchorX = centroidX / frameWidth
        val anchorY = centroidY / frameHeight
        // Keeps the image point under the fingers at the same frame fraction: anchor 0.5, width 1
        // to 0.5 moves left from 0 to 0.25. Dragging right moves the crop left.
        val left = crop.left + oldWidth * anchorX - anchorX * width - panX / frameWidth * width
        val top = crop.top + oldHeight * anchorY - anchorY * height - panY / frameHeight * height
        return clamped(left, top, width, height)
    }

    // The widest and narrowest the crop may get, as a fraction of the source image.
    private fun coverWidth(imageAspect: Float, screenAspect: Float) = minOf(1f, screenAspect / imageAspect)
    /**
     * Above 1 when the image is wider than the screen, leaving a band beyond the image.
     */
    private fun fitWidth(imageAspect: Float, screenAspect: Float) = maxOf(1f, screenAspect / imageAspect)

    private fun heightFor(width: Float, imageAspect: Float, screenAspect: Float) =
        width * imageAspect / screenAspect

    private fun centred(width: Float, imageAspect: Float, screenAspect: Float): WallpaperCrop {
        val height = heightFor(width, imageAspect, screenAspect)
        return WallpaperCrop(
            left = (1f - width) / 2f,
            top = (1f - height) / 2f,
            right = (width + 1f) / 2f,
            bottom = (height + 1f) / 2f,
        )
    }

    private fun clamped(left: Float, top: Float, width: Float, height: Float): WallpaperCrop {
        // Checking the width first keeps each range's minimum at or below its maximum, so coerceIn
        // never throws. A crop wider than the image is held so the image stays inside it.
        val dx = if (width <= 1f) left.coerceIn(0f, 1f - width) else left.coerceIn(1f - width, 0f)
        val dy = if (height <= 1f) top.coerceIn(0f, 1f - height) else top.coerceIn(1f - height, 0f)
        return WallpaperCrop(dx, dy, width + dx, height + dy)
    }
}
