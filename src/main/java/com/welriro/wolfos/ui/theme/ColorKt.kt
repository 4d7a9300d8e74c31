@file:JvmName("ColorKt")

package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color

/** Shared status colors. */
val OkDark = Color(0xFF3FD98A)
val WarnDark = Color(0xFFF5B942)
val CritDark = Color(0xFFFF4D3D)
val DangerFgDark = Color(0xFFFF8474)
/**
 * Light-theme counterparts of the dark set above, in the same order: ok, warn, crit, dangerFg.
 */
val OkLight = Color(0xFF0B6B45)
val WarnLight = Color(0xFF8A5B00)
val CritLight = Color(0xFFB02214)
val DangerFgLight = Color(0xFFC62D1F)
