/*
 * Builds the Material3 type scale used by AppLauncherTheme by putting the body font family on all
 * fifteen styles. Six styles get their own weight, size and line height. The other nine keep
 * Material's default metrics and change only the family.
 */
package com.welriro.wolfos.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The app's type scale on the body font family. */
@Composable
fun appTypography(): Typography {
    // bodyFontFamily is a composable call, so this function must be composable too and is re-run
    // when the theme recomposes.
    val family = bodyFontFamily()
    val base = Typography()
    // The replacement TextStyles start from an empty style. Anything they don't set, such as
    // letter spacing, is unspecified rather than inherited from the Material default.
    return base.copy(
        displayLarge = base.displayLarge.copy(fontFamily = family),
        displayMedium = base.displayMedium.copy(fontFamily = family),
        displaySmall = base.displaySmall.copy(fontFamily = family),
        headlineLarge = base.headlineLarge.copy(fontFamily = family),
        headlineMedium = TextStyle(
            fontFamily = family, fontWeight = FontWeight.SemiBold,
            fontSize = 30.sp, lineHeight = 36.sp,
        ),
        headlineSmall = base.headlineSmall.copy(fontFamily = family),
        titleLarge = TextStyle(
            fontFamily = family, fontWeight = FontWeight.SemiBold,
            fontSize = 24.sp, lineHeight = 30.sp,
        ),
        titleMedium = TextStyle(
            fontFamily = family, fontWeight = FontWeight.Medium,
            fontSize = 18.sp, lineHeight = 24.sp,
        ),
        titleSmall = base.titleSmall.copy(fontFamily = family),
        bodyLarge = TextStyle(
            fontFamily = family, fontWeight = FontWeight.Normal,
            fontSize = 17.sp, lineHeight = 24.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = family, fontWeight = FontWeight.Normal,
            fontSize = 15.sp, lineHeight = 20.sp,
        ),
        bodySmall = base.bodySmall.copy(fontFamily = family),
        labelLarge = TextStyle(
            fontFamily = family, fontWeight = FontWeight.Medium,
            fontSize = 15.sp, lineHeight = 20.sp,
        ),
        labelMedium = base.labelMedium.copy(fontFamily = family),
        labelSmall = base.labelSmall.copy(fontFamily = family),
    )
}
