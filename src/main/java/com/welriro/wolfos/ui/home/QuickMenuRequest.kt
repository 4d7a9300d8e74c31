/*
 * Pairs an app with the rectangle its quick menu anchors to.
 */
package com.welriro.wolfos.ui.home

import androidx.compose.ui.geometry.Rect
import com.welriro.wolfos.core.model.CarApp

internal data class QuickMenuRequest(
    val app: CarApp,
    val anchor: Rect,
)
