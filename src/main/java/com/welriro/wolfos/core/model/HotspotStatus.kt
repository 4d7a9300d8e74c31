/*
 * Hotspot state plus an optional network name and a busy flag, with derived views for on/off
 * checks and a three-way switch.
 */
package com.welriro.wolfos.core.model

data class HotspotStatus(
    val state: HotspotState,
    val ssid: String? = null,
    val busy: Boolean = false,
) {
    /**
     * False for both OFF and UNKNOWN; only switchPosition keeps those apart.
     */
    val isOn: Boolean get() = state == HotspotState.ON

    /** true = on, false = off, null = unknown. */
    val switchPosition: Boolean? get() = when (state) {
        HotspotState.UNKNOWN -> null
        else -> isOn
    }

    companion object {
        val UNKNOWN = HotspotStatus(HotspotState.UNKNOWN)
    }
}
