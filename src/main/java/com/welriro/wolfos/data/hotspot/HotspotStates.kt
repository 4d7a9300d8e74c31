/*
 * Turns the integer AP state of the hotspot broadcast into a HotspotStatus: the five known values
 * become on or off, with busy set while a switch is still under way.
 */
package com.welriro.wolfos.data.hotspot

import com.welriro.wolfos.core.model.HotspotState
import com.welriro.wolfos.core.model.HotspotStatus

/**
 * Maps the AP state values of the hotspot state broadcast to a [HotspotStatus].
 */
internal object HotspotStates {

    const val DISABLING = 10
    const val DISABLED = 11
    const val ENABLING = 12
    const val ENABLED = 13
    const val FAILED = 14

    /**
     * Any other value, such as the -1 that statusOf passes when the extra is missing, gives
     * UNKNOWN.
     */
    fun fromApState(apState: Int, ssid: String? = null) = when (apState) {
        ENABLING -> HotspotStatus(HotspotState.ON, ssid, busy = true)
        ENABLED -> HotspotStatus(HotspotState.ON, ssid)
        DISABLING -> HotspotStatus(HotspotState.OFF, ssid, busy = true)
        DISABLED, FAILED -> HotspotStatus(HotspotState.OFF, ssid)
        else -> HotspotStatus(HotspotState.UNKNOWN, ssid)
    }
}
