package com.welriro.wolfos.data.cardata

import android.util.Log
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.core.model.VehicleReading
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads vehicle data through the privileged shell by dumping the vehicle HAL, every Android service
 * that looks automotive and the system properties, pulling out plausible named numeric values, and
 * mapping them onto [VehicleMetric].
 */
class ShellDumpSource(private val privilege: PrivilegedShell) : VehicleSource {

    override val name: String = "shell dump"

    // Dumps that produced readings on the last discover(); read() re-runs only these.
    @Volatile
    private var productiveCommands: List<String> = emptyList()

    override suspend fun discover(): Set<VehicleMetric> = withContext(Dispatchers.IO) {
        // Without a connection this returns early and leaves productiveCommands from the previous
        // run untouched.
        if (!privilege.isConnected) return@withContext emptySet()
        val commands = mutableListOf<String>()
        val found = mutableSetOf<VehicleMetric>()
        for (command in candidateCommands()) {
            // Commands that fail or return no output are skipped.
            val dump = dump(command) ?: continue
            val parsed = scan(dump)
            if (parsed.isNotEmpty()) {
                commands += command
                found += parsed.keys
                Log.d(TAG, "[$command] -> ${parsed.keys.map { it.name }}")
            }
        }
        // The list is replaced as a whole, so a discover() that finds nothing makes later reads
        // return empty samples.
        productiveCommands = commands
        found
    }

    override suspend fun read(metrics: Set<VehicleMetric>): VehicleSample = withContext(Dispatchers.IO) {
        val values = mutableMapOf<VehicleMetric, Double>()
        // Before any productive discover() the list is empty and read() returns an empty sample.
        for (command in productiveCommands) {
            val dump = dump(command) ?: continue
            // Keep the first match per metric: earlier commands win.
            for ((metric, value) in scan(dump)) values.putIfAbsent(metric, value)
        }
        // Requested metrics without a value are left out, and values for metrics that weren't
        // requested are dropped.
        VehicleSample(
            metrics.mapNotNull { metric ->
                values[metric]?.let { readingFor(metric, it) }
            },
        )
    }

    private fun dump(command: String): String? {
        // Each dump may take up to 8 s. A full discover() runs up to 16 commands (service list, 2
        // VHAL, 12 dumpsys, getprop), so in the worst case it takes about 128 s.
        val result = privilege.exec(command, DUMP_TIMEOUT_MS)
        return result?.takeIf { it.success }?.output
    }

    // ---- command selection ---------------------------------------------------------------

    private fun candidateCommands(): List<String> {
        val commands = mutableListOf<String>()

        // Direct HAL dumps are tried first so a match here wins over a dumpsys guess.
        commands += VHAL_COMMANDS

        commands += vehicleServiceDumps()

        // System properties are checked last.
        commands += GETPROP

        return commands
    }

    /** Reads `service list` and keeps only services whose name suggests vehicle data. */
    private fun vehicleServiceDumps(): List<String> {
        // If the service list can't be read, only the VHAL dumps and getprop are tried.
        val services = dump("service list") ?: return emptyList()
        return selectServices(services).map { "dumpsys $it" }
    }

    /**
     * Picks the services worth dumping out of a `service list`: at most [MAX_SERVICES], best hint
     * first.
     */
    internal fun selectServices(serviceList: String): List<String> =
        serviceList.lineSequence()
            .mapNotNull { SERVICE_ENTRY.find(it)?.groupValues?.get(1) }
            .distinct()
            .mapNotNull { name -> hintRank(name)?.let { name to it } }
            .sortedBy { it.second }
            .take(MAX_SERVICES)
            .map { it.first }
            .toList()

    /** Ordering key: lower is better, null means the service is not worth dumping. */
    private fun hintRank(name: String): Int? {
        val lower = name.lowercase(Locale.US)

        // This is an exact-name match only. Without it, "carrier_config" would match the "car"
        // word hint through "carrier".
        if (EXCLUDED_SERVICES.any { lower == it }) return null

        // For example, "android.car.icar" splits into ["android", "car", "icar"].
        val whole = WORD_SEPARATOR.split(lower).filter { it.isNotEmpty() }

        // Substring hints match anywhere in the name; the others only at the start of a word.
        val rank = HINTS.indexOfFirst { (hint, substring) ->
            if (substring) lower.contains(hint) else whole.any { it.startsWith(hint) }
        }
        // The rank is the index in HINTS, and -1 means no hint matched.
        return rank.takeIf { it >= 0 }
    }

    // ---- parsing --------------------------------------------------------------------------

    /**
     * Pulls named numeric signals out of dump output.
     *
     * Accepts `key: value` and `key = value`. Values are range-checked per metric
     * ([VehicleScales.isPlausible]); anything implausible is dropped. First match per metric wins.
     */
    internal fun scan(output: String): Map<VehicleMetric, Double> {
        val found = mutableMapOf<VehicleMetric, Double>()
        for (match in KEY_VALUE.findAll(output)) {
            // Locale.US keeps lowercasing independent of the device locale, for example the
            // Turkish dotted/dotless i.
            val key = match.groupValues[1].lowercase(Locale.US)
            val value = match.groupValues[2].toDoubleOrNull() ?: continue
            val metric = metricFor(key) ?: continue
            // The plausibility check runs before putIfAbsent, so a rejected value leaves the
            // metric open for a later match.
            if (VehicleScales.isPlausible(metric, value)) found.putIfAbsent(metric, value)
        }
        return found
    }

    /**
     * The first METRIC_KEYS entry with any matching substring wins, so order matters. "fuel_range"
     * maps to RANGE_REMAINING, not FUEL_LEVEL, and "engine_speed" maps to ENGINE_RPM, not SPEED.
     */
    private fun metricFor(key: String): VehicleMetric? =
        METRIC_KEYS.firstOrNull { (_, keys) -> keys.any { key.contains(it) } }?.first

    // ---- normalisation --------------------------------------------------------------------

    internal fun readingFor(metric: VehicleMetric, value: Double): VehicleReading {
        val percentage = isPercentage(metric, value)
        // Worked numbers: 4000 rpm gives 0.5, 70 °C coolant gives 0.5 and 45 % fuel gives 0.45.
        // Metrics without a scale get a null fraction.
        val fraction = when {
            percentage -> (value / PERCENT_FULL).toFloat()
            metric == VehicleMetric.ENGINE_RPM -> (value / 8_000.0).toFloat()
            metric == VehicleMetric.COOLANT_TEMP -> (value / 140.0).toFloat()
            else -> null
        }?.coerceIn(0f, 1f)

        // Whole values print without decimals (42.0 becomes "42"); other values get one decimal
        // (42.36 becomes "42.4").
        val displayValue = if (value % 1.0 == 0.0) "%.0f".format(Locale.US, value) else "%.1f".format(Locale.US, value)
        return VehicleReading(
            metric,
            value,
            displayValue,
            unitFor(metric, percentage),
            fraction,
            VehicleScales.levelFor(metric, value, fraction),
        )
    }

    /**
     * Fuel or battery values outside 0..100 are treated as raw amounts. They get no unit and no
     * fraction.
     */
    internal fun isPercentage(
        metric: VehicleMetric,
        value: Double,
    ): Boolean = (metric == VehicleMetric.FUEL_LEVEL || metric == VehicleMetric.EV_BATTERY_LEVEL) &&
        value in 0.0..PERCENT_FULL

    /**
     * This is an exhaustive when, so every new VehicleMetric needs a branch here.
     */
    private fun unitFor(metric: VehicleMetric, percentage: Boolean): String = when (metric) {
        VehicleMetric.FUEL_LEVEL, VehicleMetric.EV_BATTERY_LEVEL -> if (percentage) "%" else ""
        VehicleMetric.RANGE_REMAINING, VehicleMetric.ODOMETER, VehicleMetric.ELEC_RANGE,
        VehicleMetric.FUEL_RANGE,
        -> "km"

        VehicleMetric.SPEED -> "km/h"
        VehicleMetric.ENGINE_RPM -> "rpm"
        VehicleMetric.COOLANT_TEMP, VehicleMetric.OUTSIDE_TEMP -> "°C"
        VehicleMetric.FUEL_PERCENT -> "%"
        VehicleMetric.BATTERY_VOLTAGE -> "V"
        VehicleMetric.BATTERY_TEMP, VehicleMetric.CABIN_TEMP_DRIVER, VehicleMetric.CABIN_TEMP_PASSENGER -> "°C"
        VehicleMetric.CHARGER_STATE -> ""
    }

    private companion object {
        const val TAG = "ShellDumpSource"
        const val DUMP_TIMEOUT_MS = 8_000L
        const val GETPROP = "getprop"
        const val MAX_SERVICES = 12

        val VHAL_COMMANDS = listOf(
            // VHAL 2.0 through lshal, then the AIDL service through dumpsys.
            "lshal debug android.hardware.automotive.vehicle@2.0::IVehicle/default",
            "dumpsys android.hardware.automotive.vehicle.IVehicle/default",
        )

        // `service list` lines look like: "0\taccount: [android.accounts.IAccountManager]".
        val SERVICE_ENTRY = Regex("""^\s*\d+\s+([\w.\-]+):""")

        // `key: value` or `key = value` with an integer or decimal value; the trailing \b rejects
        // numbers that run into letters, like `144hz`.
        val KEY_VALUE = Regex("""([A-Za-z][A-Za-z0-9_.\[\]]{2,48})\s*[:=]\s*(-?\d+(?:\.\d+)?)\b""")

        // Ordered by priority. `true` matches anywhere in the name, `false` only at the start of
        // a word.
        val HINTS = listOf(
            "vehicle" to true,
            "vhal" to true,
            "canbus" to true,
            "obd" to false,
            "ecu" to false,
            "car" to false,
            "byd" to true,
            "auto" to false,
        )

        val WORD_SEPARATOR = Regex("[^a-z0-9]+")

        // Services that are never dumped.
        val EXCLUDED_SERVICES = listOf("battery", "audio", "autofill", "accessibility", "account", "carrier_config")

        // Substring keys per metric. Matched after lowercasing the key token.
        val METRIC_KEYS = listOf(
            VehicleMetric.ODOMETER to listOf("odometer", "mileage", "total_distance", "totaldistance"),
            VehicleMetric.RANGE_REMAINING to listOf("range", "distance_to_empty", "remain_distance"),
            VehicleMetric.ENGINE_RPM to listOf("rpm", "engine_speed", "enginespeed", "engspeed"),
            VehicleMetric.COOLANT_TEMP to listOf("coolant", "water_temp", "watertemp", "engine_temp", "enginetemp"),
            VehicleMetric.OUTSIDE_TEMP to listOf("outside_temp", "outsidetemp", "ambient", "env_temp", "outdoor"),
            VehicleMetric.FUEL_LEVEL to listOf("fuel"),
            VehicleMetric.EV_BATTERY_LEVEL to listOf("soc", "battery_level", "batterylevel", "bat_level"),
            VehicleMetric.SPEED to listOf("vehicle_speed", "vehiclespeed", "car_speed", "carspeed", "speed"),
        )

        const val PERCENT_FULL = 100.0
    }
}
