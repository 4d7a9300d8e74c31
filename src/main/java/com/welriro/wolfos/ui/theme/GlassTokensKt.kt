/*
 * Builds the default dark and light palettes from the Ember accent and exposes them through a
 * static CompositionLocal that falls back to the dark palette.
 */
@file:JvmName("GlassTokensKt")

package com.welriro.wolfos.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

import com.welriro.wolfos.core.model.ThemeAccent
import com.welriro.wolfos.core.model.ThemePalette

/**
 * Computed once, when this file's facade class is first loaded.
 */
val DarkGlassPalette = glassPaletteFor(ThemeAccent.of(ThemePalette.EMBER), darkTheme = true)
val LightGlassPalette = glassPaletteFor(ThemeAccent.of(ThemePalette.EMBER), darkTheme = false)

/** Palette provided through composition; defaults to the dark palette. */
val LocalGlassPalette: ProvidableCompositionLocal<GlassPalette> = staticCompositionLocalOf { DarkGlassPalette }
