package com.welriro.wolfos.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/** Geometry tokens for the current theme. */
data class AppShapes(
    val corner: Dp,
    val cardPad: Dp,
    val gap: Dp,
    val tileSize: Dp,
    val metricFontSize: TextUnit,
    val railWidth: Dp,
    val navItemHeight: Dp,
)
