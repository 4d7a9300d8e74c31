/*
 * Turns multi-finger touch into pan and zoom of a shared crop, one gesture at a time. Each event's
 * zoom, pan, pointer centroid and view size go through CropMath.transform. The moving and touched
 * flags let observers follow the gesture. Once no pointer is pressed, moving is cleared and the
 * final crop goes to applyCrop only if it differs from the crop at touch-down.
 */
package com.welriro.wolfos.ui.wallpaper

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import com.welriro.wolfos.core.model.WallpaperCrop

/**
 * Pans and zooms the crop while fingers are down, marking the stage as
 * moving and touched, and commits the result once all fingers are lifted.
 */
internal suspend fun PointerInputScope.trackCropGesture(
    crop: MutableState<WallpaperCrop?>,
    moving: MutableState<Boolean>,
    aspect: Float,
    screenAspect: Float,
    touched: MutableState<Boolean>,
    applyCrop: State<(WallpaperCrop) -> Unit>,
) {
    awaitEachGesture {
        // With requireUnconsumed = false, tracking starts even if another handler already consumed
        // the down event.
        awaitFirstDown(requireUnconsumed = false)
        // Crop at the start of the gesture, to tell whether anything changed.
        val origin = crop.value
        // This is reset in the finally block, so it returns to false even when the gesture is
        // cancelled.
        moving.value = true
        try {
            do {
                val event = awaitPointerEvent()
                val zoom = event.calculateZoom()
                val pan = event.calculatePan()
                // Events with zoom 1 and no pan, such as a finger lifting, leave the crop and the
                // touched flag as they are.
                if (zoom != 1f || pan != Offset.Zero) {
                    // useCurrent = false takes the centroid from the previous pointer positions,
                    // so zoom pivots where the fingers were before this move.
                    val centroid = event.calculateCentroid(useCurrent = false)
                    // A null crop stays null and nothing is transformed.
                    crop.value = crop.value?.let {
                        CropMath.transform(
                            it,
                            aspect,
                            screenAspect,
                            size.width.toFloat(),
                            size.height.toFloat(),
                            centroid.x,
                            centroid.y,
                            pan.x,
                            pan.y,
                            zoom,
                        )
                    }
                    touched.value = true
                    // Only changes that moved are consumed, marking them as used for other pointer
                    // handlers.
                    event.changes.forEach { change ->
                        if (change.positionChanged()) change.consume()
                    }
                }
            } while (event.changes.any { it.pressed })
        } finally {
            moving.value = false
        }
        // A gesture that left the crop unchanged commits nothing.
        val committed = crop.value?.takeIf { it != origin }
        // The callback is read through State at commit time, so the latest lambda runs even if it
        // changed during the gesture.
        if (committed != null) applyCrop.value(committed)
    }
}
