package com.welriro.wolfos.data.split

/**
 * Density to apply to a pane: the screen's own DPI when it is known, otherwise [FALLBACK_DPI].
 */
object PaneDensity {
    /** Used when the screen reports no DPI (0 or less). */
    const val FALLBACK_DPI = 240

    /**
     * A DPI of zero or less counts as unknown; forScreen(0) returns 240.
     */
    fun forScreen(screenDpi: Int): Int = if (screenDpi > 0) screenDpi else FALLBACK_DPI
}
