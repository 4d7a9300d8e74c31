package com.welriro.wolfos.data.cardata

import com.welriro.wolfos.core.model.CarMetricLevel
import com.welriro.wolfos.core.model.VehicleMetric

/**
 * The plausibility fences and the warning levels of the car widget.
 */
object VehicleScales {

    // Hard fences: a reading outside these is not plausible.
    private val PLAUSIBLE: Map<VehicleMetric, ClosedFloatingPointRange<Double>> = mapOf(
        VehicleMetric.SPEED to 0.0..400.0,
        VehicleMetric.ENGINE_RPM to 0.0..12_000.0,
        VehicleMetric.FUEL_LEVEL to 0.0..1_000.0,
        VehicleMetric.EV_BATTERY_LEVEL to 0.0..1_000.0,
        VehicleMetric.RANGE_REMAINING to 0.0..3_000.0,
        VehicleMetric.ELEC_RANGE to 0.0..3_000.0,
        VehicleMetric.FUEL_RANGE to 0.0..3_000.0,
        VehicleMetric.ODOMETER to 0.0..2_000_000.0,
        VehicleMetric.COOLANT_TEMP to -60.0..250.0,
        VehicleMetric.OUTSIDE_TEMP to -60.0..90.0,
        VehicleMetric.FUEL_PERCENT to 0.0..100.0,
        VehicleMetric.BATTERY_VOLTAGE to 0.0..1_000.0,
        VehicleMetric.BATTERY_TEMP to -40.0..100.0,
        VehicleMetric.CHARGER_STATE to 0.0..1.0,
        VehicleMetric.CABIN_TEMP_DRIVER to 10.0..40.0,
        VehicleMetric.CABIN_TEMP_PASSENGER to 10.0..40.0,
    )

    // Operating limits for the warning and critical levels.
    const val COOLANT_WARNING_C = 100.0
    const val COOLANT_CRITICAL_C = 112.0
    /**
     * These are fractions, compared against the fraction argument of levelFor, not against value.
     */
    const val LOW_CHARGE = 0.25f
    const val CRITICAL_CHARGE = 0.10f

    /** The full scale of the coolant temperature dial. */
    const val COOLANT_FULL_SCALE = 140.0

    /** The full scale of the RPM dial; a fixed display scale. */
    const val RPM_FULL_SCALE = 8000.0

    /**
     * Whether [value] is something a gauge may render: finite and inside the
     * hard fence of [metric]. Metrics without a fence accept any finite value.
     */
    fun isPlausible(metric: VehicleMetric, value: Double): Boolean {
        // This check matters for metrics without a fence, because the fallback below would accept
        // NaN and infinity.
        if (value.isNaN() || value.isInfinite()) return false
        return PLAUSIBLE[metric]?.contains(value) ?: true
    }

    /** The lamp for a reading. [fraction] is the charge-like fraction used for
     *  fuel and EV battery levels; without it those read as normal. */
    fun levelFor(metric: VehicleMetric, value: Double, fraction: Float?): CarMetricLevel {
        return when (metric) {
            // For these metrics the lamp follows fraction alone; value is ignored.
            VehicleMetric.FUEL_LEVEL, VehicleMetric.EV_BATTERY_LEVEL -> when {
                fraction == null -> CarMetricLevel.NORMAL
                // Critical is tested first and both bounds are inclusive: 0.10 gives CRITICAL,
                // 0.25 WARNING, 0.26 NORMAL.
                fraction <= CRITICAL_CHARGE -> CarMetricLevel.CRITICAL
                fraction <= LOW_CHARGE -> CarMetricLevel.WARNING
                else -> CarMetricLevel.NORMAL
            }
            VehicleMetric.COOLANT_TEMP -> when {
                // The same order applies to coolant: 112.0 and above is CRITICAL, and 100.0 up to
                // just below 112.0 is WARNING.
                value >= COOLANT_CRITICAL_C -> CarMetricLevel.CRITICAL
                value >= COOLANT_WARNING_C -> CarMetricLevel.WARNING
                else -> CarMetricLevel.NORMAL
            }
            else -> CarMetricLevel.NORMAL
        }
    }
}
