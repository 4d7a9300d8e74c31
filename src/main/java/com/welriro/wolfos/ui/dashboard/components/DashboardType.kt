package com.welriro.wolfos.ui.dashboard.components

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.welriro.wolfos.ui.theme.IBMPlexMono

/**
 * One monospace family — the bundled IBM Plex Mono — used for everything that reads as data:
 * telemetry numbers, micro-labels, tags.
 */
internal val monoFamily: FontFamily = IBMPlexMono

/** OpenType tabular-lining figures — applied to every telemetry number so digits column-align. */
internal const val TABULAR_FIGURES = "tnum"

/** Micro-label style for standalone mono labels, with 0.18em tracking. */
internal val monoLabel = TextStyle(
    fontSize = 10.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = monoFamily,
    letterSpacing = 0.18.em,
)

/** Compact tag/chip style (status pills, metadata lines). */
internal val monoTag = TextStyle(
    fontSize = 9.5.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = monoFamily,
    letterSpacing = 0.14.em,
)
