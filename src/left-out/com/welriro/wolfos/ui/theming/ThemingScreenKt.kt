/*
 * Holds swatch width and height in dp, private so only this file sees them.
 */
package com.welriro.wolfos.ui.theming

private val SWATCH_WIDTH = 132.dp
private val SWATCH_HEIGHT = 64.dp
