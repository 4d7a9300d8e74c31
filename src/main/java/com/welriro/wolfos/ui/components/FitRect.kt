/*
 * Value type holding a width, a height and x and y offsets, all as Float.
 */
package com.welriro.wolfos.ui.components

data class FitRect(val w: Float, val h: Float, val offX: Float, val offY: Float)
