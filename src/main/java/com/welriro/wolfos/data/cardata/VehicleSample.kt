package com.welriro.wolfos.data.cardata

import com.welriro.wolfos.core.model.Gear
import com.welriro.wolfos.core.model.VehicleReading

/** What one poll found. [gear] is kept apart from the readings and is null when unknown. */
data class VehicleSample(
    val readings: List<VehicleReading> = emptyList(),
    val gear: Gear? = null,
) {
    companion object {
        /**
         * Shared value for a poll that found no readings and no gear.
         */
        val EMPTY = VehicleSample()
    }
}
