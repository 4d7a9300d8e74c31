/*
 * Defines fixed light and dark success color sets around okLight and okDark. The local has no
 * reactive default, so readers outside a provider get the light set.
 */
@file:JvmName("SuccessColorsKt")

package com.welriro.wolfos.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LightSuccessColors = SuccessColors(
    success = okLight,
    onSuccess = Color(0xFFFFFFFF),
    successContainer = Color(0xFFD8F0E3),
    onSuccessContainer = okLight,
)

val DarkSuccessColors = SuccessColors(
    success = okDark,
    onSuccess = Color(0xFF07341F),
    successContainer = Color(0xFF163324),
    onSuccessContainer = okDark,
)

/**
 * A new provided value recomposes the whole subtree under the provider, not just the readers.
 */
val LocalSuccessColors: ProvidableCompositionLocal<SuccessColors> = staticCompositionLocalOf { LightSuccessColors }
