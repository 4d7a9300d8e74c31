/*
 * Queries vehicle properties through a privileged shell running `cmd car_service
 * get-property-value`, parses a number from the text output, and turns it into readings with
 * display text, unit, fill fraction and level. `discover` is meant to run before polling: it
 * probes every metric and, if any responds, caches the tank and pack capacities and whether gear
 * can be read. `read` reuses those cached values, so polls do not repeat the capacity or
 * gear-availability probes. The two cached fields are volatile because `discover` and `read` may
 * run on different IO threads.
 */
package com.welriro.wolfos.data.cardata

import android.util.Log

import com.welriro.wolfos.core.model.CarMetricLevel
import com.welriro.wolfos.core.model.Gear
import com.welriro.wolfos.core.model.VehicleCapacities
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.core.model.VehicleReading
import com.welriro.wolfos.data.privilege.PrivilegedShell

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads live vehicle signals via `cmd car_service` through the privileged shell.
 */
class CarServiceSource(private val privilege: PrivilegedShell) : VehicleSource {

    override val name: String
        get() = "car_service"

    /** Tank/pack sizes for fuel & EV fractions; refreshed on discover. */
    @Volatile
    private var capacities: VehicleCapacities = VehicleCapacities.UNKNOWN

    /**
     * Set only by `discover`; while false, `read` never issues the gear query and reports no gear.
     */
    @Volatile
    private var hasGear: Boolean = false

    override suspend fun discover(): Set<VehicleMetric> = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext emptySet()
        // Each metric costs one shell call here, and it counts as supported only if its output
        // parses and passes the plausibility check.
        val supported = VehicleMetric.entries.filter { read(it) != null }.toSet()
        // When nothing is supported, the cached capacities and gear flag keep whatever values they
        // held before.
        if (supported.isNotEmpty()) {
            // Capture scaling inputs once here, so live polls don't re-run these shell calls.
            capacities = readCapacities()
            hasGear = readGear() != null
            Log.d(TAG, "supported: ${supported.map { it.name }} gear=$hasGear")
        }
        supported
    }

    override suspend fun read(metrics: Set<VehicleMetric>): VehicleSample = withContext(Dispatchers.IO) {
        // Metrics that fail on this poll are dropped from the sample instead of raising an error.
        val readings = metrics.mapNotNull { read(it, capacities) }
        val gear = if (hasGear) readGear() else null
        VehicleSample(readings, gear)
    }

    private fun readCapacities(): VehicleCapacities = VehicleCapacities(
        fuelCapacityMl = readRaw("INFO_FUEL_CAPACITY"),
        evBatteryCapacityWh = readRaw("INFO_EV_BATTERY_CAPACITY"),
    )

    /** Current gear decoded from the GEAR_SELECTION bitmask. */
    fun readGear(): Gear? {
        // A missing or failed property returns null; `toInt` truncates any fractional part.
        val mask = readRaw("GEAR_SELECTION")?.toInt() ?: return null
        return when {
            // Park, reverse and neutral match only on an exact mask value. Any mask with a bit in
            // 3..13 set, such as 8 or 16, maps to drive. A mask like 0 or 3 gives null.
            mask == GEAR_PARK -> Gear.PARK
            mask == GEAR_REVERSE -> Gear.REVERSE
            mask == GEAR_NEUTRAL -> Gear.NEUTRAL
            mask and FORWARD_GEARS != 0 -> Gear.DRIVE
            else -> null
        }
    }

    fun read(metric: VehicleMetric, capacities: VehicleCapacities = VehicleCapacities.UNKNOWN): VehicleReading? {
        val raw = readRaw(metric.propertyName) ?: return null
        val value = converted(metric, raw)
        // Plausibility is judged on the converted value, while the fraction and display text below
        // are built from the raw value.
        if (!VehicleScales.isPlausible(metric, value)) return null
        // The raw value is passed so it shares units with the capacities: 30000 ml of fuel against
        // a 60000 ml tank gives 0.5.
        val fraction = fractionOf(metric, raw, capacities)
        return VehicleReading(
            metric = metric,
            value = value,
            display = format(metric, raw),
            unit = unitOf(metric),
            fraction = fraction,
            level = levelOf(metric, value, fraction),
        )
    }

    // --- internals ------------------------------------------------------------------------

    /** Runs `car_service get-property-value` and returns the raw numeric value, or null. */
    private fun readRaw(propertyName: String): Double? {
        val result = privilege.exec("cmd car_service get-property-value $propertyName", READ_TIMEOUT_MS)
            ?: return null
        // A missing exec result and a non-success result are treated the same as an unsupported
        // property.
        if (!result.success) return null
        return parseValue(result.output)
    }

    internal fun parseValue(output: String): Double? {
        // These markers are matched case-insensitively.
        if (output.contains("not supported", true) || output.contains("Unknown property", true)) return null
        // The last line that starts with "value" wins, and the first number on it is taken, so
        // "value: 42.5" gives 42.5.
        val fromValueLine = output.lineSequence()
            .mapNotNull { line -> VALUE_LINE.find(line)?.groupValues?.get(1) }
            .lastOrNull()
            ?.let { NUMBER.find(it)?.value?.toDoubleOrNull() }
        // As a fallback, lines containing "0x" are skipped so hex text is not misread as a number,
        // and the first number on the last numeric line is used.
        return fromValueLine ?: output.lineSequence()
            .filterNot { it.contains("0x", true) }
            .mapNotNull { line -> NUMBER.find(line)?.value?.toDoubleOrNull() }
            .lastOrNull()
    }

    /** 0..1 position within the physical full-range, when known (raw units). */
    internal fun fractionOf(metric: VehicleMetric, value: Double, capacities: VehicleCapacities): Float? {
        val f = when (metric) {
            // A zero or negative capacity yields no fraction instead of dividing by it.
            VehicleMetric.FUEL_LEVEL -> capacities.fuelCapacityMl?.takeIf { it > 0 }?.let { value / it }
            VehicleMetric.EV_BATTERY_LEVEL -> capacities.evBatteryCapacityWh?.takeIf { it > 0 }?.let { value / it }
            // For example, 4000 rpm gives 0.5 and 70 °C of coolant gives 0.5. The clamp caps 10000
            // rpm at 1.
            VehicleMetric.ENGINE_RPM -> (value / 8000.0)
            VehicleMetric.COOLANT_TEMP -> (value / 140.0)
            else -> null
        }
        return f?.toFloat()?.coerceIn(0f, 1f)
    }

    internal fun levelOf(metric: VehicleMetric, value: Double, fraction: Float?): CarMetricLevel =
        VehicleScales.levelFor(metric, value, fraction)

    /** Human-scaled value (ml→L, Wh→kWh, m/s→km/h, m→km). */
    internal fun format(metric: VehicleMetric, value: Double): String = when (metric) {
        // Energy and fuel show one decimal: 45230 ml becomes "45.2". Other metrics are rounded, so
        // 10 m/s shows as "36".
        VehicleMetric.FUEL_LEVEL, VehicleMetric.EV_BATTERY_LEVEL -> oneDecimal(converted(metric, value))
        else -> round(converted(metric, value))
    }

    private fun converted(metric: VehicleMetric, value: Double): Double = when (metric) {
        VehicleMetric.FUEL_LEVEL, VehicleMetric.EV_BATTERY_LEVEL -> value / MILLI
        VehicleMetric.SPEED -> value * MPS_TO_KMH
        // Range is reported in metres and shown in kilometres.
        VehicleMetric.RANGE_REMAINING -> value / MILLI
        else -> value
    }

    /**
     * There is no else branch, so every metric added to the enum needs a case here.
     */
    internal fun unitOf(metric: VehicleMetric): String = when (metric) {
        VehicleMetric.COOLANT_TEMP, VehicleMetric.OUTSIDE_TEMP, VehicleMetric.CABIN_TEMP_DRIVER, VehicleMetric.CABIN_TEMP_PASSENGER -> "°C"
        VehicleMetric.FUEL_LEVEL -> "L"
        VehicleMetric.EV_BATTERY_LEVEL -> "kWh"
        VehicleMetric.ENGINE_RPM -> "rpm"
        VehicleMetric.SPEED -> "km/h"
        VehicleMetric.RANGE_REMAINING, VehicleMetric.FUEL_RANGE, VehicleMetric.ELEC_RANGE, VehicleMetric.ODOMETER -> "km"
        VehicleMetric.FUEL_PERCENT -> "%"
        VehicleMetric.BATTERY_VOLTAGE -> "V"
        VehicleMetric.BATTERY_TEMP -> "°C"
        VehicleMetric.CHARGER_STATE -> ""
    }

    /**
     * Locale.US keeps a dot decimal separator whatever the device locale is.
     */
    private fun round(value: Double): String = "%.0f".format(Locale.US, value)
    private fun oneDecimal(value: Double): String = "%.1f".format(Locale.US, value)

    private companion object {
        const val TAG = "CarServiceSource"
        const val READ_TIMEOUT_MS = 3_000L
        const val MILLI = 1000.0
        const val MPS_TO_KMH = 3.6
        const val GEAR_PARK = 4
        const val GEAR_REVERSE = 2
        const val GEAR_NEUTRAL = 1
        const val FORWARD_GEARS = 0x3FF8  // bits 3..13
        // Line carrying a property value; group 1 is the value text.
        val VALUE_LINE = Regex("""(?i)^\s*value\s*:?\s*(.+)$""")
        // An optional minus sign, then digits, then an optional fraction: "-3.5 C" yields -3.5.
        val NUMBER = Regex("""-?\d+(\.\d+)?""")
    }
}
