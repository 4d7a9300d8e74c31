/*
 * Opaque status colors for ok, warn, critical and danger text, each in a dark and a light theme
 * variant.
 */
@file:JvmName("ColorKt")

package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color

/** Shared status colors. */
val okDark = Color(0xFF3FD98A)
val warnDark = Color(0xFFF5B942)
val critDark = Color(0xFFFF4D3D)
val dangerFgDark = Color(0xFFFF8474)
/**
 * Light-theme counterparts of the dark colors above, in the same order.
 */
val okLight = Color(0xFF0B6B45)
val warnLight = Color(0xFF8A5B00)
val critLight = Color(0xFFB02214)
val dangerFgLight = Color(0xFFC62D1F)
