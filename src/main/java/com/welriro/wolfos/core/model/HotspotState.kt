/*
 * Hotspot on/off state, with UNKNOWN as a third, undetermined value.
 */
package com.welriro.wolfos.core.model

enum class HotspotState { ON, OFF, UNKNOWN }
