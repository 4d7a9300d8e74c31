package com.welriro.wolfos.core.model

/** Fixed vehicle specs; null where unknown. */
data class VehicleCapacities(
    val fuelCapacityMl: Double? = null,
    val evBatteryCapacityWh: Double? = null,
) {
    companion object {
        /**
         * All-null value; data-class equality makes any all-null instance equal to it.
         */
        val UNKNOWN = VehicleCapacities()
    }
}
