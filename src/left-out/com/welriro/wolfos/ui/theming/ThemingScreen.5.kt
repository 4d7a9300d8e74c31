package com.welriro.wolfos.ui.theming

/**
 * Smallest width that still uses the side-by-side layout. Anything narrower stacks the panes.
 */
private val LAMP_TWO_COLUMN_WIDTH = 520.dp
