/*
 * Finds the vehicle VIN by trying several sources in a fixed order and keeping the first valid
 * one. read() holds a mutex, so concurrent callers run a single lookup, and it does the probing on
 * the IO dispatcher. Each source returns a Reading or null. Every raw candidate goes through
 * Vin.parse, and only non-null results are accepted. Sources that need the privileged shell are
 * skipped while it is not connected. The companion parsers are pure functions over command output.
 */
package com.welriro.wolfos.data.license

import android.content.Context
import android.util.Log
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Čte VIN vozidla z několika zdrojů: z BYD bodywork sondy, ze systémových vlastností
 * a z vlastnosti vozidla INFO_VIN. První platný VIN se uloží do cache.
 */
class VinReader(
    private val context: Context,
    private val privilege: PrivilegedShell,
    private val apkPath: String = context.applicationInfo.sourceDir,
    private val debugVin: String = "",
) {

    data class Reading(val vin: String, val source: String)

    /**
     * Written only inside the lock after a successful lookup. A null result is never cached, so
     * the next read() retries every source.
     */
    @Volatile private var found: Reading? = null
    private val lock = Mutex()

    /** Z cache, jinak postupně z debug buildu, bodywork sondy, systémových vlastností a INFO_VIN. */
    suspend fun read(): Reading? = lock.withLock {
        // This inline return leaves read() directly, and withLock still releases the mutex.
        found?.let { return it }
        val reading = withContext(Dispatchers.IO) {
            // The elvis chain stops at the first non-null source, so this order sets priority.
            fromDebugBuild() ?: fromBydBodywork() ?: fromSystemProperties() ?: fromVehicleProperty()
        }
        if (reading != null) {
            Log.i(TAG, "VIN ${Vin.masked(reading.vin)} from ${reading.source}")
            found = reading
        } else {
            Log.w(TAG, "no source reported a valid VIN")
        }
        reading
    }

    /**
     * Spustí [PROBE_CLASS] přes privilegovaný shell (app_process z vlastního APK)
     * a převezme první platný VIN z jeho výstupu.
     */
    private fun fromBydBodywork(): Reading? {
        if (!privilege.isConnected) return null
        // Puts this app's own APK on the class path so that app_process can run the probe class
        // within the privileged shell.
        val cmd = "app_process -Djava.class.path=$apkPath /system/bin $PROBE_CLASS vin"
        // Unlike the getprop and car_service calls, the exit status is not checked here, so any
        // output is parsed.
        val out = privilege.exec(cmd, PROBE_TIMEOUT_MS)?.output ?: return null
        for ((id, raw) in parseProbeVins(out)) {
            Vin.parse(raw)?.let { return Reading(it, "BYD bodywork device ($id)") }
        }
        // Reached only when no probe line yields a valid VIN. Logs at most PROBE_LOG_LINES lines,
        // joined with " | ".
        Log.d(TAG, "BYD bodywork: ${out.lineSequence().take(PROBE_LOG_LINES).joinToString(" | ")}")
        return null
    }

    /** Systémové vlastnosti VIN (reflexe SystemProperties), poté výpis `getprop` přes shell. */
    private fun fromSystemProperties(): Reading? {
        // Reflection lookups follow the VIN_PROPERTIES order, and the first valid value wins
        // before any shell command runs.
        for (key in VIN_PROPERTIES) {
            Vin.parse(systemProperty(key))?.let { return Reading(it, "system property $key") }
        }
        if (!privilege.isConnected) return null
        val dump = privilege.exec("getprop", GETPROP_TIMEOUT_MS)?.takeIf { it.success }?.output ?: return null
        return vinFromGetprop(dump)?.let { (key, vin) -> Reading(vin, "getprop $key") }
    }

    /** Fallback přes CarPropertyManager.INFO_VIN (android.car), poté `cmd car_service`. */
    private fun fromVehicleProperty(): Reading? {
        Vin.parse(carPropertyVin())?.let { return Reading(it, "CarPropertyManager INFO_VIN") }
        if (!privilege.isConnected) return null
        // Asks for the property by hex id first, then by name. A failed or empty command moves on
        // to the next form.
        for (area in listOf(INFO_VIN_HEX, "INFO_VIN")) {
            val out = privilege.exec("cmd car_service get-property-value $area", CAR_SERVICE_TIMEOUT_MS)
                ?.takeIf { it.success }?.output ?: continue
            Vin.findIn(out)?.let { return Reading(it, "car_service INFO_VIN") }
        }
        return null
    }

    private fun systemProperty(name: String): String? = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java)
            .invoke(null, name) as? String
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that only ordinary reflection failures become null.
        throw e
    } catch (e: Exception) {
        null
    }

    private fun carPropertyVin(): String? {
        val carClass = try {
            Class.forName("android.car.Car")
        } catch (e: ClassNotFoundException) {
            return null
        }
        var car: Any? = null
        return try {
            car = carClass.getMethod("createCar", Context::class.java).invoke(null, context)
            // The finally block still runs on these early returns, and it disconnects the car
            // whenever one was created.
            if (car == null) return null
            val manager = carClass.getMethod("getCarManager", String::class.java)
                .invoke(car, "property")
                ?: return null
            val property = manager.javaClass
                .getMethod("getProperty", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType)
                .invoke(manager, INFO_VIN, GLOBAL_AREA)
                ?: return null
            property.javaClass.getMethod("getValue").invoke(property) as? String
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Reflection wraps callee exceptions, so the cause is logged when there is one.
            Log.d(TAG, "INFO_VIN: ${e.cause ?: e}")
            null
        } finally {
            // runCatching keeps a failing disconnect from replacing the result or the exception.
            runCatching { car?.let { carClass.getMethod("disconnect").invoke(it) } }
        }
    }

    /**
     * Always null, so the chain always falls through to the bodywork probe.
     */
    private fun fromDebugBuild(): Reading? = null

    companion object {
        private const val TAG = "VinReader"

        /** Sonda vypisuje řádky `vin.<id>=<raw>`. */
        private const val PROBE_CLASS = "com.welriro.wolfos.data.cardata.BydAutoProbe"
        private const val PROBE_TIMEOUT_MS = 6_000L
        private const val GETPROP_TIMEOUT_MS = 4_000L
        private const val CAR_SERVICE_TIMEOUT_MS = 3_000L
        private const val PROBE_LOG_LINES = 12

        /**
         * The same id as INFO_VIN_HEX, which the car_service command needs as text.
         */
        private const val INFO_VIN = 0x11100100
        private const val INFO_VIN_HEX = "0x11100100"
        private const val GLOBAL_AREA = 0

        internal val VIN_PROPERTIES = listOf(
            "ro.boot.vin", "persist.sys.vin", "ro.vendor.vin",
            "sys.byd.vin", "persist.vendor.vin", "persist.byd.vin",
            "ro.vehicle.vin", "ro.car.vin", "persist.sys.car.vin",
            "vendor.vin",
        )

        /**
         * Matches vin as a whole dot- or underscore-delimited segment. For example,
         * "persist.sys.vin" matches, but "ro.vinyl" does not.
         */
        private val VIN_NAMED = Regex("(?i)(^|[._])vin($|[._])")
        /**
         * For example, "[ro.boot.vin]: [X1]" gives key ro.boot.vin and value X1. Lines not in this
         * bracketed form are dropped.
         */
        private val GETPROP_LINE = Regex("^\\s*\\[([^\\]]+)]\\s*:\\s*\\[(.*)]\\s*$")

        /** `vin.<device-id>=<value>` řádky výstupu BydAutoProbe → (device-id, raw hodnota). */
        internal fun parseProbeVins(output: String): List<Pair<String, String>> =
            output.lineSequence()
                .map { it.trim() }
                .filter { it.startsWith("vin.") && it.contains('=') }
                .map { line -> line.substringAfter("vin.").substringBefore('=') to line.substringAfter('=').trim() }
                .toList()

        /** VIN z výstupu `getprop`; nejprve známé klíče, pak cokoli pojmenované `*vin*`. */
        internal fun vinFromGetprop(dump: String): Pair<String, String>? {
            // If a key appears twice, associate keeps the last value.
            val properties = dump.lineSequence()
                .mapNotNull { GETPROP_LINE.find(it) }
                .associate { it.groupValues[1] to it.groupValues[2] }
            // Known keys are checked first, in list order, before any other key.
            for (key in VIN_PROPERTIES) {
                Vin.parse(properties[key])?.let { return key to it }
            }
            for ((key, value) in properties) {
                // Known keys are skipped here because they were already rejected above.
                if (key !in VIN_PROPERTIES && VIN_NAMED.containsMatchIn(key)) {
                    Vin.parse(value)?.let { return key to it }
                }
            }
            return null
        }
    }
}
