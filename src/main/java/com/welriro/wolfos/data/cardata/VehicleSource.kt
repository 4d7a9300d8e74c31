package com.welriro.wolfos.data.cardata

import com.welriro.wolfos.core.model.VehicleMetric

/**
 * One way of getting vehicle data out of this head unit.
 */
interface VehicleSource {

    /** Short, for the log line after discovery. */
    val name: String

    /**
     * Which metrics this source can deliver on this unit; an empty set when
     * it has none.
     */
    suspend fun discover(): Set<VehicleMetric>

    /**
     * One poll of the given [metrics].
     */
    suspend fun read(metrics: Set<VehicleMetric>): VehicleSample
}
