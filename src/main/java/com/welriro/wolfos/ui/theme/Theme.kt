/*
 * Builds the app theme. It resolves light or dark, derives a Material3 color scheme and a glass
 * palette from the accent, and passes both to the content with the success colors and typography.
 * AppLauncherTheme wraps colorSchemeFor and glassPaletteFor in remember keyed on accent and
 * darkTheme, so both are rebuilt only when either input changes. colorSchemeFor starts from
 * Material's default light or dark scheme and overrides the main roles with accent, neutral,
 * warning and critical colors. onAccentFor picks ink for solid accent fills by luminance.
 */
package com.welriro.wolfos.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import com.welriro.wolfos.core.model.ThemeAccent
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.ThemePalette

/**
 * Relative luminance cutoff on the 0 to 1 scale; accents brighter than this get the dark ink.
 */
private const val ON_ACCENT_LUMINANCE_SWITCH = 0.18f

/** Resolve a theme mode against the system setting. */
@Composable
fun ThemeMode.isDark(): Boolean = when (this) {
    // Reads the system setting, so the result can change on recomposition when the device switches
    // mode.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * App theme. The [accent] drives the Material primary family, the neutrals
 * and the glass palette; [darkTheme] picks the light or dark variant.
 */
@Composable
fun AppLauncherTheme(
    darkTheme: Boolean,
    accent: ThemeAccent = ThemeAccent.of(ThemePalette.EMBER),
    content: @Composable () -> Unit,
) {
    // Success colors ignore the accent and depend only on darkTheme.
    val success = if (darkTheme) DarkSuccessColors else LightSuccessColors

    // Keyed on both inputs, so a stable accent and mode reuse the same palette and scheme across
    // recompositions.
    val palette = remember(accent, darkTheme) { glassPaletteFor(accent, darkTheme) }
    val scheme = remember(accent, darkTheme) { colorSchemeFor(accent, darkTheme) }

    // Success and glass colors travel as composition locals beside MaterialTheme, since
    // ColorScheme has no roles for them.
    CompositionLocalProvider(
        LocalSuccessColors provides success,
        LocalGlassPalette provides palette,
    ) {
        MaterialTheme(
            colorScheme = scheme,
            typography = appTypography(),
            content = content,
        )
    }
}

/** Maps the neutrals + accent tokens onto Material3 roles. */
private fun colorSchemeFor(themeAccent: ThemeAccent, darkTheme: Boolean): ColorScheme {
    val accent = themeAccent.accent
    // neutralsFor receives the accent and the mode; its tokens fill the background, surface, text
    // and outline roles below.
    val n = neutralsFor(accent, darkTheme)
    // onPrimary is judged on the raw accent in both modes, matching primary, which is also the raw
    // accent.
    val onAccent = onAccentFor(accent)
    // In light mode, text on the pale primary container uses the accent moved 45% of the way
    // toward black to keep contrast.
    val mdAccent = if (darkTheme) accent else lerp(accent, Color.Black, 0.45f)
    val base = if (darkTheme) darkColorScheme() else lightColorScheme()
    // Containers mix a small share of accent into a base: 22% accent over white in light mode, 18%
    // over the neutral bg in dark mode. Roles not listed keep Material's defaults.
    return base.copy(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = lerp(if (darkTheme) n.bg else Color.White, accent, if (darkTheme) 0.18f else 0.22f),
        onPrimaryContainer = mdAccent,
        secondary = n.ink2,
        onSecondary = if (darkTheme) n.bg else Color.White,
        secondaryContainer = n.secondaryContainer,
        onSecondaryContainer = n.ink2,
        tertiary = if (darkTheme) warnDark else warnLight,
        onTertiary = if (darkTheme) Color(0xFF2B1D00) else Color.White,
        tertiaryContainer = if (darkTheme) Color(0xFF3A2C05) else Color(0xFFFCEBC7),
        onTertiaryContainer = if (darkTheme) warnDark else warnLight,
        background = n.bg,
        onBackground = n.ink,
        surface = n.bg,
        onSurface = n.ink,
        surfaceVariant = n.surface,
        onSurfaceVariant = n.ink3,
        error = if (darkTheme) critDark else critLight,
        onError = if (darkTheme) Color(0xFF2B0500) else Color.White,
        errorContainer = if (darkTheme) Color(0xFF3A120D) else Color(0xFFF8D6D0),
        onErrorContainer = if (darkTheme) critDark else critLight,
        outline = n.ink4,
    )
}

/**
 * Foreground color for solid accent fills. Picks dark ink on light accents
 * and a light tone on dark accents.
 */
fun onAccentFor(accent: Color): Color =
    if (accent.luminance() > ON_ACCENT_LUMINANCE_SWITCH) Color(0xFF170D05) else Color(0xFFFFF6EE)
