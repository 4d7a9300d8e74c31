package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * A near-neutral surface defined by a grey level plus how much of the dial
 * accent to wash through it, so every surface carries the dial hue while
 * keeping its relative lightness.
 */
data class NeutralRecipe(val grey: Int, val tint: Float) {
    /**
     * Each channel is grey/255, e.g. 0x80 gives about 0.50. Tint 0 keeps that grey and tint 1
     * returns the accent.
     */
    fun resolve(accent: Color): Color = lerp(
        Color(grey / 255f, grey / 255f, grey / 255f),
        accent,
        tint,
    )
}
