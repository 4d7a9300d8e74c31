@file:JvmName("CarDisplayKt")

package com.welriro.wolfos.core.model

/** The display of a given kind, or null if this head unit did not expose one. */
fun List<CarDisplay>.screenOf(kind: DisplayKind): CarDisplay? {
    // Always try the exact kind first.
    firstOrNull { it.kind == kind }?.let { return it }

    // If any display is already marked passenger or driver cluster, don't guess by position.
    if (any { it.kind == DisplayKind.PASSENGER || it.kind == DisplayKind.DRIVER_CLUSTER }) {
        // Once anything is tagged, positions are not trusted, so untagged kinds stay null.
        return null
    }

    // Positional fallback among the non-default displays: first is passenger, second is driver cluster.
    val nonDefault = filter { !it.isDefault }
    return when (kind) {
        DisplayKind.PASSENGER -> nonDefault.getOrNull(0)

        // Needs two non-default displays; with only one, there is a passenger but no cluster.
        DisplayKind.DRIVER_CLUSTER -> nonDefault.getOrNull(1)

        else -> null
    }
}
