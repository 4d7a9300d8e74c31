/*
 * Builds downloadable font families from the Google Play services font provider and chooses the
 * body family from the current locale. Each family holds one Font entry per listed weight, and all
 * of them share one provider. bodyFontFamily reads LocalConfiguration, so it must be called during
 * composition, where it is read again when the configuration changes.
 */
@file:JvmName("FontsKt")

package com.welriro.wolfos.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont

import com.welriro.wolfos.R

/**
 * The certificate array lets the system verify the provider app before any font is fetched from
 * it.
 */
private val GoogleFontsProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)

/**
 * Maps each weight to a Font of the same named family, so the family offers only the weights
 * listed.
 */
private fun googleFontFamily(name: String, weights: List<FontWeight>): FontFamily = FontFamily(
    weights.map { w ->
        Font(googleFont = GoogleFont(name), fontProvider = GoogleFontsProvider, weight = w)
    },
)

val SpaceGrotesk: FontFamily = googleFontFamily(
    "Space Grotesk", listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold, FontWeight.Bold),
)
val IBMPlexMono: FontFamily = googleFontFamily(
    "IBM Plex Mono", listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold),
)
val NotoSansArabicFont: FontFamily = googleFontFamily(
    "Noto Sans Arabic", listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.Bold),
)

/** Arabic locale swaps the body/UI font to Noto Sans Arabic. */
@Composable
fun bodyFontFamily(): FontFamily =
    if (LocalConfiguration.current.locales[0].language == "ar") {
        // Only the first locale is checked, and only by language code, so "ar-EG" also matches.
        NotoSansArabicFont
    } else {
        SpaceGrotesk
    }
