package com.welriro.wolfos.ui.theming

/** Maps a pixel on the track to a step in 1..127, clamping positions outside the track. */
private fun stepAt(x: Float, width: Int): Int {
    // A zero or negative width would make the division meaningless, so it falls back to the first
    // step.
    val fraction = if (width > 0) (x / width).coerceIn(0f, 1f) else 0f
    // Spreads the clamped fraction over 126 steps, then shifts up by one, so the result always
    // stays in 1..127. For example, x = 100 on a 200 px track gives 0.5, which becomes 63 and then
    // step 64. A position left of the track gives step 1, and one past its end gives 127.
    return (126f * fraction).roundToInt() + 1
}
