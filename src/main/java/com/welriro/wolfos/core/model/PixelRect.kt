package com.welriro.wolfos.core.model

/** A rectangle in canvas pixels: [left]/[top] inclusive, [right]/[bottom] exclusive. */
data class PixelRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
