package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.WallpaperCrop
import com.welriro.wolfos.core.model.WallpaperScaleMode
import org.junit.Assert.assertEquals
import org.junit.Test

/** The crop tool's maths, in fractions of the source image. */
class CropMathTest {
    private fun assertCrop(expected: WallpaperCrop, actual: WallpaperCrop) {
        assertEquals("left", expected.left, actual.left, 1e-4f)
        assertEquals("top", expected.top, actual.top, 1e-4f)
        assertEquals("right", expected.right, actual.right, 1e-4f)
        assertEquals("bottom", expected.bottom, actual.bottom, 1e-4f)
    }

    @Test
    fun coverFillsTheScreenAndFitShowsTheWholeImageWithBands() {
        // A 4:3 image on a 16:9 screen.
        assertCrop(WallpaperCrop(0f, 0.125f, 1f, 0.875f), CropMath.preset(WallpaperScaleMode.COVER, 4f / 3f, 16f / 9f))
        val fit = CropMath.preset(WallpaperScaleMode.FIT, 4f / 3f, 16f / 9f)
        assertCrop(WallpaperCrop(-1f / 6f, 0f, 7f / 6f, 1f), fit)
    }

    @Test
    fun pinchingZoomsOnTheFingersAndPanningMovesTheOtherWay() {
        val cover = CropMath.preset(WallpaperScaleMode.COVER, 1f, 1f)
        // Zoom 2 around the frame's centre halves the crop around the centre.
        val zoomed = CropMath.transform(cover, 1f, 1f, 100f, 100f, 50f, 50f, 0f, 0f, 2f)
        assertCrop(WallpaperCrop(0.25f, 0.25f, 0.75f, 0.75f), zoomed)
        // Dragging right by a tenth of the frame moves the crop left by a tenth of its width.
        val panned = CropMath.transform(zoomed, 1f, 1f, 100f, 100f, 50f, 50f, 10f, 0f, 1f)
        assertCrop(WallpaperCrop(0.2f, 0.25f, 0.7f, 0.75f), panned)
    }

    @Test
    fun theCropStaysInsideTheImageAndWithinTheZoomLimits() {
        val cover = CropMath.preset(WallpaperScaleMode.COVER, 1f, 1f)
        // Dragging far right stops at the image's left edge.
        assertCrop(WallpaperCrop(0f, 0f, 1f, 1f), CropMath.transform(cover, 1f, 1f, 100f, 100f, 50f, 50f, 500f, 0f, 1f))
        // Zooming in is capped at 8x, zooming out at the whole image.
        val deep = CropMath.transform(cover, 1f, 1f, 100f, 100f, 50f, 50f, 0f, 0f, 100f)
        assertEquals(1f / 8f, deep.right - deep.left, 1e-4f)
        assertCrop(cover, CropMath.transform(cover, 1f, 1f, 100f, 100f, 50f, 50f, 0f, 0f, 0.1f))
        // A gesture on an empty frame changes nothing.
        assertEquals(cover, CropMath.transform(cover, 1f, 1f, 0f, 100f, 0f, 0f, 5f, 5f, 2f))
    }
}
