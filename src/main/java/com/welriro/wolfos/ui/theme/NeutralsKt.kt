@file:JvmName("NeutralsKt")

package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.welriro.wolfos.core.model.ThemeAccent

/** Fraction the accent ink is mixed toward black in light mode. */
internal const val ACCENT_INK_DARKEN = 0.45f

/**
 * Each value is the accent fraction mixed over bgStop. For example, dark hero1 is 14% accent over
 * the dark bg, and light hero2 is 3% accent over white.
 */
internal const val HERO1_DARK_MIX = 0.14f
internal const val HERO1_LIGHT_MIX = 0.18f
internal const val HERO2_DARK_MIX = 0.06f
internal const val HERO2_LIGHT_MIX = 0.03f

/**
 * Accent fractions for containers, one per brightness, in the same form as the hero mixes.
 */
internal const val CONTAINER_DARK_MIX = 0.18f
internal const val CONTAINER_LIGHT_MIX = 0.22f

// Grey levels and accent tints of every neutral, per brightness.
private val DarkRecipe = NeutralSet(
    bg = NeutralRecipe(0x09, 0.013f),
    ink = NeutralRecipe(0xf4, 0.065f),
    ink2 = NeutralRecipe(0xc2, 0.108f),
    ink3 = NeutralRecipe(0x97, 0.104f),
    ink4 = NeutralRecipe(0x6e, 0.100f),
    placeholder = NeutralRecipe(0x0a, 0.026f),
    surface = NeutralRecipe(0x14, 0.043f),
    rail = NeutralRecipe(0x0d, 0.030f),
    inset = NeutralRecipe(0x09, 0.013f),
    modal = NeutralRecipe(0x0f, 0.039f),
    secondaryContainer = NeutralRecipe(0x18, 0.078f),
)

/**
 * Light mode inverts the dark levels, with inks as dark greys and surfaces near white. Surface and
 * rail share a recipe, so they resolve identically.
 */
private val LightRecipe = NeutralSet(
    bg = NeutralRecipe(0xee, 0.048f),
    ink = NeutralRecipe(0x0f, 0.035f),
    ink2 = NeutralRecipe(0x36, 0.078f),
    ink3 = NeutralRecipe(0x51, 0.082f),
    ink4 = NeutralRecipe(0x5e, 0.082f),
    placeholder = NeutralRecipe(0xe0, 0.069f),
    surface = NeutralRecipe(0xff, 0.020f),
    rail = NeutralRecipe(0xff, 0.020f),
    inset = NeutralRecipe(0xdd, 0.074f),
    modal = NeutralRecipe(0xfd, 0.017f),
    secondaryContainer = NeutralRecipe(0xe6, 0.078f),
)

/** The full neutral set resolved for [accent], per brightness. */
internal fun neutralsFor(accent: Color, darkTheme: Boolean): Neutrals =
    (if (darkTheme) DarkRecipe else LightRecipe).resolve(accent)

/**
 * The glass palette derived from [themeAccent]: the neutrals ride the dial
 * accent, and the two ambient wells mix the accent into the page bg (white in
 * light mode). Status colors are per-brightness, not per-accent.
 */
internal fun glassPaletteFor(themeAccent: ThemeAccent, darkTheme: Boolean): GlassPalette {
    val accent = themeAccent.accent
    val n = neutralsFor(accent, darkTheme)
    // In light mode the wells start from pure white rather than the tinted 0xee bg. This keeps
    // them lighter than the page they sit on.
    val bgStop = if (darkTheme) n.bg else Color.White
    return GlassPalette(
        bg = n.bg,
        ink = n.ink,
        ink2 = n.ink2,
        ink3 = n.ink3,
        ink4 = n.ink4,
        placeholder = n.placeholder,
        surface = n.surface,
        rail = n.rail,
        inset = n.inset,
        modal = n.modal,
        hero1 = lerp(bgStop, accent, if (darkTheme) HERO1_DARK_MIX else HERO1_LIGHT_MIX),
        hero2 = lerp(bgStop, accent, if (darkTheme) HERO2_DARK_MIX else HERO2_LIGHT_MIX),
        accent = accent,
        accentDeep = themeAccent.accentDeep,
        // Ink keeps the accent on a dark surface, otherwise it is darkened toward black.
        accentInk = if (darkTheme) accent else lerp(accent, Color.Black, ACCENT_INK_DARKEN),
        onAccent = onAccentFor(accent),
        ok = if (darkTheme) okDark else okLight,
        warn = if (darkTheme) warnDark else warnLight,
        crit = if (darkTheme) critDark else critLight,
        dangerFg = if (darkTheme) dangerFgDark else dangerFgLight,
    )
}
