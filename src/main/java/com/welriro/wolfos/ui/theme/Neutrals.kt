package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color

/** The neutral surface set a theme produces for a given dial accent. */
internal data class Neutrals(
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
    val secondaryContainer: Color,
)
