/*
 * Transmission gears, each with the one-letter glyph shown for it.
 */
package com.welriro.wolfos.core.model

enum class Gear(val glyph: String) {
    PARK("P"), REVERSE("R"), NEUTRAL("N"), DRIVE("D");
}
