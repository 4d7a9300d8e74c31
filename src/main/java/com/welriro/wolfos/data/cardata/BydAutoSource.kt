package com.welriro.wolfos.data.cardata

import android.content.Context
import android.util.Log
import com.welriro.wolfos.core.model.Gear
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.core.model.VehicleReading
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.floor

/**
 * Reads BYD vehicle signals by running `BydAutoProbe` through a privileged `app_process`, either
 * once per read or as a long-running watcher that streams fresh values.
 */
class BydAutoSource(
    private val privilege: PrivilegedShell,
    private val apkPath: String,
) : VehicleSource {

    /** Uses this app's own APK as the probe's class path. */
    constructor(privilege: PrivilegedShell, context: Context) :
        this(privilege, context.applicationInfo.sourceDir)

    /** One raw BYD key mapped to a metric, with the calibration applied to its integer value. */
    data class Signal(
        val key: String,
        val metric: VehicleMetric,
        val scale: Double,
        val unit: String,
        /**
         * Value that counts as a full bar: the reading's fraction is the value divided by this.
         * Null when the reading has no fraction.
         */
        val fullScale: Double? = null,
        /** How many decimals the *primary* figure shows. */
        val decimals: Int = 0,
        /** Whether negative raw values are valid readings. */
        val signed: Boolean = false,
        /** This one gets floored, not rounded, before it is shown. */
        val truncated: Boolean = false,
        /** Raw values this key uses to mean "no data". */
        val unavailable: Set<Int> = emptySet(),
        /** Total to print beside the current value. */
        val ofTotal: Double? = null,
    ) {
        /** Calibrates one raw sample; null when it is unavailable or implausible. */
        fun readingFor(raw: Int): VehicleReading? {
            // Unavailable checks come before the sign check, so 0xFFFF is rejected even for
            // unsigned keys.
            if (isUnavailable(raw) || raw in unavailable) return null
            if (!signed && raw < 0) return null
            val v = raw * scale
            // Example, ODOMETER raw 123457 × 0.1 = 12345.7, shown as 12345.
            val shown = if (truncated) floor(v) else v
            if (!VehicleScales.isPlausible(metric, shown)) return null
            // Example, FUEL_LEVEL with raw 50: 50 × 0.6 = 30.0 L, fraction 30 / 60 = 0.5, primary
            // "30.0 / 60". A fullScale of zero or below gives no fraction.
            val fraction = fullScale
                ?.takeIf { it > 0 }
                ?.let { (shown / it).toFloat().coerceIn(0f, 1f) }
            val primary = if (ofTotal == null) {
                "%.${decimals}f".format(Locale.US, shown)
            } else {
                "%.${decimals}f / %.0f".format(Locale.US, shown, ofTotal)
            }
            return VehicleReading(metric, shown, primary, unit, fraction, VehicleScales.levelFor(metric, shown, fraction))
        }
    }

    @Volatile private var signals: List<Signal> = emptyList()

    /** Last value of each key, from discovery or from the watcher. */
    @Volatile private var latest: Map<String, Int> = emptyMap()

    /**
     * The long-lived process that prints fresh values every watch interval. Null means we have not
     * started one (or it stopped) and reads fall back to a one-shot probe.
     */
    @Volatile private var watcher: AutoCloseable? = null
    private val pending = StringBuilder()

    /** Set when this backend cannot stream at all, so we stop retrying it for the session. */
    @Volatile private var cannotWatch = false

    override val name = "bydauto"

    override suspend fun discover(): Set<VehicleMetric> = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext emptySet()

        val keys = SIGNALS.map { it.key } + GEAR_KEY
        val probed = probe(keys)
        // Empty covers both a failed probe and a unit reporting none of the keys.
        if (probed.isEmpty()) {
            Log.d(TAG, "no BYDAutoManager on this unit")
            return@withContext emptySet()
        }

        // A signal is kept only if its discovery sample calibrates. A key that reports no data at
        // that moment stays unsupported until discover runs again.
        signals = SIGNALS.filter { signal ->
            probed[signal.key]?.let { signal.readingFor(it) } != null
        }

        // Gear counts as supported only when the unit reports a known gear value.
        gearSignal = probed[GEAR_KEY]?.let(::gearOf) != null
        latest = probed

        Log.d(TAG, "supported: ${signals.map { it.metric.name }} gear=$gearSignal")
        signals.map { it.metric }.toSet()
    }

    override suspend fun read(metrics: Set<VehicleMetric>): VehicleSample = withContext(Dispatchers.IO) {
        val wanted = signals.filter { it.metric in metrics }
        // signals stays empty until discover succeeds, so reads before then return EMPTY.
        if (wanted.isEmpty() && !gearSignal) return@withContext VehicleSample.EMPTY

        val keys = wanted.map { it.key } + (if (gearSignal) listOf(GEAR_KEY) else emptyList())

        // While a watcher runs, reads use its latest snapshot; otherwise each read probes once.
        val values = if (startWatching(keys + EXTRA_KEYS)) latest else probe(keys)
        VehicleSample(
            readings = wanted.mapNotNull { s -> values[s.key]?.let { s.readingFor(it) } },
            gear = values[GEAR_KEY]?.let(::gearOf),
        )
    }

    /** Whether a watcher process is running. */
    fun isWatching(): Boolean = watcher != null

    /** Latest raw value for [key] while a watcher runs, otherwise null. */
    fun latestValue(key: String): Int? = if (watcher != null) latest[key] else null

    @Volatile private var gearSignal = false

    /**
     * Starts the probe's `watch` mode unless a watcher already runs or this backend is known not
     * to stream. Returns whether a watcher is running.
     */
    private fun startWatching(keys: List<String>): Boolean {
        // A running watcher keeps the key list it started with. Keys from later reads that are not
        // in that list drop out of latest once the first block arrives.
        watcher?.let { return true }
        if (cannotWatch || keys.isEmpty()) return false

        // Clear a watcher left over from an earlier process before opening a new shell.
        privilege.exec("pkill -f '$PROBE_CLASS watch'")
        synchronized(pending) { pending.setLength(0) }

        val stream = privilege.streamShell(
            command = "app_process -Djava.class.path=$apkPath /system/bin " +
                "$PROBE_CLASS watch $WATCH_INTERVAL_MS ${keys.distinct().joinToString(",")}",
            onStdout = ::consume,
            onExit = { watcher = null },
        )
        if (stream == null) {
            // Still connected but no stream: this backend cannot stream, so stop trying.
            if (privilege.isConnected) {
                Log.d(TAG, "this backend cannot stream; probing per read")
                cannotWatch = true
            }
            return false
        }
        watcher = stream
        Log.d(TAG, "watching ${keys.size} signals every ${WATCH_INTERVAL_MS}ms")
        return true
    }

    /** Reassembles the watcher's output and keeps only the newest block. */
    private fun consume(chunk: ByteArray) {
        val blocks = buildList {
            // consume runs from the stream callback while startWatching may clear the buffer, so
            // every access to pending holds its monitor.
            synchronized(pending) {
                pending.append(chunk.toString(Charsets.UTF_8))
                while (true) {
                    // A block ends with a line holding only BLOCK_END.
                    val end = pending.indexOf("\n$BLOCK_END\n")
                    if (end < 0) break
                    add(pending.substring(0, end))
                    // Drops the block text plus its "\n.\n" terminator (BLOCK_END plus two
                    // newlines), so the next search starts at the following block.
                    pending.delete(0, end + BLOCK_END.length + 2)
                }
                // Unterminated output past 64 KiB is discarded, so a stream that never sends
                // BLOCK_END cannot grow this buffer without bound.
                if (pending.length > MAX_PENDING) pending.setLength(0)
            }
        }
        // Only the newest complete block matters because each block is a full snapshot. A block
        // that parses to nothing leaves the previous snapshot in place.
        blocks.lastOrNull()?.let(::parse)?.takeIf { it.isNotEmpty() }?.let { latest = it }
    }

    /** Runs the probe once for [keys]; empty when it fails. */
    private fun probe(keys: List<String>): Map<String, Int> {
        val list = keys.distinct()
        if (list.isEmpty()) return emptyMap()
        val result = privilege.exec(
            command = "app_process -Djava.class.path=$apkPath /system/bin " +
                "$PROBE_CLASS read ${list.joinToString(",")}",
            timeoutMs = PROBE_TIMEOUT_MS,
        ) ?: return emptyMap()
        // One error line fails the whole probe, even if other keys printed values.
        if (!result.success || ERROR_PREFIX in result.output) {
            Log.d(TAG, "probe failed: ${result.output.lineSequence().firstOrNull()}")
            return emptyMap()
        }
        return parse(result.output)
    }

    /** Maps the raw gearbox mode to a gear; null for unknown codes. */
    internal fun gearOf(raw: Int): Gear? = when (raw) {
        GEAR_PARK -> Gear.PARK
        GEAR_REVERSE -> Gear.REVERSE
        GEAR_NEUTRAL -> Gear.NEUTRAL
        // Both codes read as DRIVE.
        GEAR_DRIVE, GEAR_SPORT -> Gear.DRIVE
        else -> null
    }

    companion object {
        private const val TAG = "BydAutoSource"
        private const val PROBE_CLASS = "com.welriro.wolfos.data.cardata.BydAutoProbe"

        private const val PROBE_TIMEOUT_MS = 6_000L

        /** Delay between watch iterations inside the probe. */
        private const val WATCH_INTERVAL_MS = 1_000L
        private const val MAX_PENDING = 65_536
        private const val BLOCK_END = "."
        private const val ERROR_PREFIX = "ERR "
        private const val GEAR_KEY = "GEARBOX_AUTO_MODE_TYPE"
        private const val GEAR_PARK = 1
        private const val GEAR_REVERSE = 2
        private const val GEAR_NEUTRAL = 3
        private const val GEAR_DRIVE = 4
        private const val GEAR_SPORT = 5

        const val AC_POWER_KEY = "AC_POWER_STATE"
        const val FUEL_TANK_LITRES = 60.0
        private const val PERCENT_FULL = 100.0

        /** Raw values at or below this mean no data. */
        private const val UNAVAILABLE_CEILING = -10_000
        private const val ALL_BITS_16 = 0xFFFF

        /** Parses `key=value` lines, skipping malformed lines and sentinel values. */
        internal fun parse(output: String): Map<String, Int> = output.lineSequence()
            .mapNotNull { line ->
                val equals = line.indexOf('=')
                if (equals <= 0) return@mapNotNull null
                val value = line.substring(equals + 1).trim().toIntOrNull() ?: return@mapNotNull null
                // These two values are dropped for every key, so such keys are absent from the map
                // rather than present as no data.
                if (value == -999_999 || value == -10_086) return@mapNotNull null
                // If a key repeats, the last line wins.
                line.substring(0, equals).trim() to value
            }.toMap()

        internal fun isUnavailable(raw: Int) = raw <= UNAVAILABLE_CEILING || raw == ALL_BITS_16

        private val EXTRA_KEYS = listOf(AC_POWER_KEY)

        internal val SIGNALS = listOf(
            Signal("STATISTIC_SPEED_SIG_VDIS", VehicleMetric.SPEED, 1.0, "km/h"),

            Signal("ENGINE_FRONT_MOTOR_SPEED", VehicleMetric.ENGINE_RPM, 1.0, "rpm", fullScale = 8000.0, unavailable = setOf(0x1FFF)),

            Signal("STATISTIC_FUEL_PERCENTAGE", VehicleMetric.FUEL_PERCENT, 1.0, "%", fullScale = 100.0),
            Signal(
                "STATISTIC_FUEL_PERCENTAGE",
                VehicleMetric.FUEL_LEVEL,
                scale = FUEL_TANK_LITRES / PERCENT_FULL,
                unit = "L",
                fullScale = FUEL_TANK_LITRES,
                decimals = 1,
                ofTotal = FUEL_TANK_LITRES,
            ),
            Signal("STATISTIC_SOC_BATTERY_PERCENTAGE", VehicleMetric.EV_BATTERY_LEVEL, 1.0, "%", fullScale = 100.0),
            Signal("CHARGING_CHARGE_BATTERY_VOLT", VehicleMetric.BATTERY_VOLTAGE, 1.0, "V"),
            Signal("CHARGING_CHARGER_CONNECT_STATE", VehicleMetric.CHARGER_STATE, 1.0, ""),
            Signal("STATISTIC_ELEC_DRIVING_RANGE", VehicleMetric.ELEC_RANGE, 1.0, "km"),
            Signal("STATISTIC_FUEL_DRIVING_RANGE", VehicleMetric.FUEL_RANGE, 1.0, "km"),
            Signal("STATISTIC_TOTAL_MILEAGE", VehicleMetric.ODOMETER, 0.1, "km", truncated = true),

            Signal("AC_TEMP_OUT", VehicleMetric.OUTSIDE_TEMP, 1.0, "°C", signed = true),
            Signal("AC_CMD_OTA_SUB_BATTERY_TEMPRATURE", VehicleMetric.BATTERY_TEMP, 1.0, "°C", signed = true),
            Signal("AC_TEMP_MAIN", VehicleMetric.CABIN_TEMP_DRIVER, 1.0, "°C"),

            Signal("AC_TEMP_DEPUTY", VehicleMetric.CABIN_TEMP_PASSENGER, 1.0, "°C"),
        )

    }
}
