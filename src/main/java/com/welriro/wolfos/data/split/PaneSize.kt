package com.welriro.wolfos.data.split

/** A pane's size in pixels. */
data class PaneSize(val width: Int, val height: Int) {
    /** Both sides are positive. */
    val usable: Boolean get() = width > 0 && height > 0
}
