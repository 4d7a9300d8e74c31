package com.welriro.wolfos.data.displays

import java.util.Locale

/** Recognises secondary displays by the names given to them when they were created. */
object AppMadeDisplays {

    /** `wolfos_screen_<id>`, one per extra display. */
    const val CLUSTER_SCREEN_PREFIX = "wolfos_screen_"

    const val CLUSTER_SCREEN_NAME = "wolfos_screen_0"

    /** Name prefixes, compared case-insensitively. */
    val PREFIXES = listOf("wolfos_", "allin1_")

    /**
     * Lowercasing with Locale.ROOT keeps matching independent of the device locale; a null name
     * never matches.
     */
    fun isAppMade(name: String?): Boolean =
        name != null && PREFIXES.any { name.lowercase(Locale.ROOT).startsWith(it) }

    fun isClusterScreen(name: String?): Boolean =
        name != null && name.lowercase(Locale.ROOT).startsWith(CLUSTER_SCREEN_PREFIX)
}
