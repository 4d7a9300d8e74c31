/*
 * Pairs a Compose pointer id with an Int id and that finger's changeable current position.
 */
package com.welriro.wolfos.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerId

internal class Finger(
    val pointer: PointerId,
    val id: Int,
    var point: Offset
)
