package com.welriro.wolfos.core.model

/**
 * The two ways WolfOS can present itself to the driver.
 * Unknown names fall back to [PROFESSIONAL].
 */
enum class UiMode {
    PROFESSIONAL,
    STANDARD,
    ;

    companion object {
        /**
         * Matching is case-sensitive, so "standard" also maps to PROFESSIONAL.
         */
        fun fromName(name: String?): UiMode =
            entries.firstOrNull { it.name == name } ?: PROFESSIONAL
    }
}
