package com.welriro.wolfos.core.model

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/**
 * Lamp colour maths: maps between packed RGB colours, hues and the lamp's discrete hue steps.
 *
 * Step i sits at the hue [ORIGIN] minus i·[DEGREES_PER_STEP], wrapped into [0, 360).
 */
object LampHue {

    /** Number of discrete hue steps on the ring. */
    private const val STEPS = 128

    /** Lowest / highest valid step ids. */
    const val MIN_STEP = 1
    /**
     * The ring has 128 positions, but step 0 is not a valid id.
     */
    const val MAX_STEP = 127

    /** Hue of step 0, in degrees. */
    private const val ORIGIN = 285f

    /** Angular spacing between consecutive step hues, in degrees. */
    private const val DEGREES_PER_STEP = 2.8125f

    /** Fully saturated, full-value colour for the given hue step. */
    fun colorForStep(step: Int): Color = Color.hsv(hueForStep(step), 1f, 1f)

    /**
     * A packed `0xRRGGBB` colour to the nearest hue step: the colour's hue rotated back onto the
     * step ring, rounded to a whole step and taken modulo [STEPS].
     */
    fun stepForRgb(rgb: Int): Int {
        val hue = hueOf(rgb)
        // Kotlin % keeps the sign of the dividend, so 360 is added before the second %. Pure red
        // (hue 0) gives 285 / 2.8125 = 101.33, which rounds to step 101.
        val step = ((((ORIGIN - hue) % 360f + 360f) % 360f) / DEGREES_PER_STEP).roundToInt() % STEPS
        // Step 0 is not a valid step; fold it onto MAX_STEP.
        return if (step == 0) MAX_STEP else step
    }

    /** Standard HSV hue of a packed `0xRRGGBB` colour, in [0, 360). */
    internal fun hueOf(rgb: Int): Float {
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val max = maxOf(r, maxOf(g, b))
        val chroma = max - minOf(r, minOf(g, b))
        // Greys therefore also map to step 101.
        if (chroma == 0f) return 0f // greys: hue is undefined, pin to 0
        val hue = when (max) {
            r -> ((g - b) / chroma) % 6f * 60f
            g -> ((b - r) / chroma + 2f) * 60f
            else -> ((r - g) / chroma + 4f) * 60f
        }
        return (hue + 360f) % 360f
    }

    /**
     * Any Int step wraps onto the ring. For example, step 1 gives 282.1875 and step 128 gives 285
     * again.
     */
    fun hueForStep(step: Int): Float = ((ORIGIN - step * DEGREES_PER_STEP) % 360f + 360f) % 360f
}
