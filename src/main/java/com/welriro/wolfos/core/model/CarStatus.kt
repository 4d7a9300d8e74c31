/*
 * Snapshot of vehicle state: network and GPS flags, sensor readings and an optional gear, with
 * INITIAL as the all-off start value.
 */
package com.welriro.wolfos.core.model

data class CarStatus(
    val networkConnected: Boolean,
    val gpsEnabled: Boolean,
    val vehicleReadings: List<VehicleReading> = emptyList(),
    val gear: Gear? = null,
) {
    companion object {
        val INITIAL = CarStatus(networkConnected = false, gpsEnabled = false)
    }
}
