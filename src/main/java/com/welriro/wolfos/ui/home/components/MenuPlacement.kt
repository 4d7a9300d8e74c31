/*
 * The bubble's pixel position and the transform origin that its scale animation grows from.
 */
package com.welriro.wolfos.ui.home.components

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset

internal data class MenuPlacement(
    val position: IntOffset,
    val origin: TransformOrigin,
)
