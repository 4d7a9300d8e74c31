package com.welriro.wolfos.core.model

/**
 * The palette mode.
 */
enum class ThemeMode {
    SYSTEM, LIGHT, DARK;

    /**
     * Names match exactly and case-sensitively, so "dark" falls back to SYSTEM.
     */
    companion object {
        /** Looks a mode up by name, falling back to [SYSTEM] for unknown or null names. */
        fun fromName(name: String?) = entries.firstOrNull { it.name == name } ?: SYSTEM
    }
}
