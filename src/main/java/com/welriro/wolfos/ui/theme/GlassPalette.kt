package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color

/** Immutable leaf value for the GlassPalette CompositionLocal. */
data class GlassPalette(
    val bg: Color,
    val ink: Color,
    val ink2: Color,
    val ink3: Color,
    val ink4: Color,
    val placeholder: Color,
    val surface: Color,
    val rail: Color,
    val inset: Color,
    val modal: Color,
    val hero1: Color,
    val hero2: Color,
    val accent: Color,
    val accentDeep: Color,
    val accentInk: Color,
    val onAccent: Color,
    val ok: Color,
    val warn: Color,
    val crit: Color,
    val dangerFg: Color,
)
