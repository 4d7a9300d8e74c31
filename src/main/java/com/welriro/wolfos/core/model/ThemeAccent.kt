package com.welriro.wolfos.core.model

import androidx.compose.ui.graphics.Color

/** The palette-derived accent pair. */
data class ThemeAccent private constructor(val accent: Color, val accentDeep: Color) {
    /**
     * The constructor is private, so these two factories are the only way to build an accent.
     */
    companion object {
        /** Saturation and lightness of the accent and the deep accent for a hue step. */
        private const val ACCENT_SATURATION = 0.90f
        private const val ACCENT_LIGHTNESS = 0.58f
        private const val DEEP_SATURATION = 0.85f
        private const val DEEP_LIGHTNESS = 0.33f

        /** Derives the accent from the palette. */
        fun of(palette: ThemePalette) = ThemeAccent(palette.accent, palette.accentDeep)

        /** Accent pair for a hue step. */
        fun forHueStep(step: Int): ThemeAccent {
            val hue = LampHue.hueForStep(step)
            // Both colors share the step's hue; the deep one lowers lightness from 0.58 to 0.33
            // and saturation from 0.90 to 0.85.
            return ThemeAccent(
                Color.hsl(hue, ACCENT_SATURATION, ACCENT_LIGHTNESS),
                Color.hsl(hue, DEEP_SATURATION, DEEP_LIGHTNESS),
            )
        }
    }
}
