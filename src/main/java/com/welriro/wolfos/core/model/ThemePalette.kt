package com.welriro.wolfos.core.model

import androidx.compose.ui.graphics.Color

/**
 * Accent palettes: an accent colour, a deeper accent shade and an RGB value
 * for ambience lighting.
 */
enum class ThemePalette(val accent: Color, val accentDeep: Color, val ambienceRgb: Int) {
    /**
     * ambienceRgb is the accent without its alpha byte, e.g. 0xFFFF7A18 gives 0xFF7A18.
     */
    EMBER(Color(0xFFFF7A18), Color(0xFFC2410C), 0xFF7A18),
    AZURE(Color(0xFF38BDF8), Color(0xFF0369A1), 0x38BDF8),
    VERDANT(Color(0xFF34D399), Color(0xFF047857), 0x34D399),
    VIOLET(Color(0xFFA855F7), Color(0xFF6D28D9), 0xA855F7),
    CRIMSON(Color(0xFFF43F5E), Color(0xFFA5122F), 0xF43F5E),
    AQUA(Color(0xFF22D3EE), Color(0xFF0E7490), 0x22D3EE),
    ;

    companion object {
        /**
         * Matches the exact, case-sensitive constant name; null or unknown names fall back to
         * EMBER.
         */
        fun fromName(name: String?): ThemePalette =
            entries.firstOrNull { it.name == name } ?: EMBER
    }
}
