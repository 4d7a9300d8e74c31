package com.welriro.wolfos.data.engine

/**
 * The scale is picked from the largest raw value seen so far, and it never shrinks.
 */
class PedalRange {
    fun fraction(raw: Int): Float {
        // After one reading above 255, every later reading is read as thousandths. Before that, a
        // first reading of 200 gives 200/255 ≈ 0.78.
        largest = maxOf(largest, raw)
        val full = when {
            largest > 255 -> 1000   // thousandths
            largest > 100 -> 255    // 8-bit
            else -> 100             // plain percent
        }
        return (raw.toFloat() / full).coerceIn(0f, 1f)
    }

    /** The largest pedal value seen so far, which fixes the scale. */
    private var largest = 0

    private companion object {
        const val PERCENT_FULL = 100
        const val BYTE_FULL = 255
        const val THOUSANDTHS_FULL = 1000
    }
}
