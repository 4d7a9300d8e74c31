@file:JvmName("ShapeKt")

package com.welriro.wolfos.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Professional (compact) preset with tighter corners and a smaller pill. */
val professionalShapes: AppShapes = AppShapes(
    12.dp,
    13.dp,
    9.dp,
    92.dp,
    24.sp,
    96.dp,
    46.dp,
)

/** Standard preset, also the default of [LocalAppShapes]. */
val standardShapes: AppShapes = AppShapes(
    18.dp,
    20.dp,
    16.dp,
    128.dp,
    30.sp,
    104.dp,
    52.dp,
)

/**
 * The provided preset is read without tracking, so changing it recomposes everything below the
 * provider. standardShapes applies when nothing is provided.
 */
val LocalAppShapes: ProvidableCompositionLocal<AppShapes> = staticCompositionLocalOf { standardShapes }
