/*
 * Icon size in dp for file tiles, clamped to 36–128 by of, and read back from a stored string that
 * may be a number or an older size name.
 */
package com.welriro.wolfos.core.model

data class FileIconSize(val iconDp: Int) {
    companion object {
        const val MIN_DP = 36
        const val MAX_DP = 128
        private const val MIN_TILE_WIDTH_DP = 120
        private const val TILE_MARGIN_DP = 72
        val DEFAULT = FileIconSize(64)

        fun of(iconDp: Int): FileIconSize =
            FileIconSize(iconDp.coerceIn(MIN_DP, MAX_DP))

        fun fromStored(value: String?): FileIconSize {
            if (value == null) return DEFAULT
            // A numeric string wins, then a legacy name such as "LARGE" maps to 88, else the
            // default 64; the result is clamped, so "200" becomes 128.
            val dp = value.toIntOrNull() ?: LEGACY[value] ?: return DEFAULT
            return of(dp)
        }

        private val LEGACY = mapOf("SMALL" to 44, "MEDIUM" to 64, "LARGE" to 88, "EXTRA_LARGE" to 112)
    }

    /**
     * The icon plus a 72 dp margin, never below 120: 64 gives 136, while 36 gives 120 because 108
     * is lower.
     */
    val tileMinWidthDp: Int
        get() = maxOf(MIN_TILE_WIDTH_DP, iconDp + TILE_MARGIN_DP)
}
