package com.welriro.wolfos.data.ambience

import android.content.Context
import android.util.Log

import com.welriro.wolfos.core.model.AmbientLampState
import com.welriro.wolfos.core.model.LampHue
import com.welriro.wolfos.core.model.LampSetting
import com.welriro.wolfos.core.model.LampZone
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.data.privilege.PrivilegedShell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs ambient-lamp commands through the privileged shell. Each command runs
 * [com.welriro.wolfos.data.cardata.BydAutoProbe], started with `app_process` from this app's APK.
 */
class AmbienceController(
    private val privilege: PrivilegedShell,
    private val apkPath: String
) {

    /** Uses this app's own APK as the probe's class path. */
    constructor(privilege: PrivilegedShell, context: Context) : this(
        privilege = privilege,
        apkPath = context.applicationInfo.sourceDir
    )

    /**
     * Sets the lamp color to the palette's ambience color, and switches the lamp on where the
     * unit exposes a switch signal.
     */
    suspend fun apply(palette: ThemePalette): AmbienceResult = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext AmbienceResult.NotConnected

        val signals = lampSignals()
        val colorSignal = colorSignal(signals) ?: return@withContext AmbienceResult.Unsupported

        val writes = buildList {
            add(colorSignal to LampHue.stepForRgb(palette.ambienceRgb))
            // The switch is sent only where the unit lists it, after the color in the same write.
            signals.firstOrNull { it == SWITCH_SIGNAL }?.let { add(it to LAMP_ON) }
        }

        val output = probe("write ${writes.joinToString(",") { "${it.first}=${it.second}" }}")
            ?: return@withContext AmbienceResult.Refused("no answer from the probe")
        Log.d(TAG, "ambience write -> ${output.replace('\n', ' ')}")

        val primary = output.lineSequence().firstOrNull { it.startsWith(colorSignal) }.orEmpty()
        when {
            primary.contains(" OK") -> AmbienceResult.Synced(colorSignal)
            // No line for the color signal, so the whole output becomes the reason.
            primary.isBlank() -> AmbienceResult.Refused(output.trim().ifBlank { "no answer" })
            else -> AmbienceResult.Refused(primary.substringAfter(ERROR_PREFIX).trim())
        }
    }

    /**
     * Reads the current lamp configuration.
     *
     * A field whose signal gives no reading is null. The whole result is null when the shell is
     * not connected or no zone can be read.
     */
    suspend fun readLamp(): AmbientLampState? = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext null

        val values = probe("read ${STATE_SIGNALS.joinToString(",")}")
            ?.lineSequence()
            ?.mapNotNull { parseLine(it) }
            ?.toMap()
            .orEmpty()
        Log.d(TAG, "lamp state: $values")

        // The zone is required; without it, including when the probe gave nothing, the whole state
        // is null.
        val zone = values.reading(AREA_STATE)?.let { LampZone.fromRaw(it) } ?: return@withContext null
        AmbientLampState(
            zone,
            values.setting(FRONT_COLOR_STATE, FRONT_BRIGHTNESS_STATE),
            values.setting(REAR_COLOR_STATE, REAR_BRIGHTNESS_STATE),
            values.reading(MUSIC_STATE)?.let { switchFromRaw(it) },
            values.reading(NIGHT_DIMMING_STATE)?.let { switchFromRaw(it) }
        )
    }

    /** Selects the lamp zone. */
    suspend fun selectZone(zone: LampZone): AmbienceResult =
        write(AREA_SET to zone.raw)

    /** Sets the hue step (1..127) for the zone. */
    suspend fun setColor(zone: LampZone, hueStep: Int): AmbienceResult =
        write(AREA_SET to zone.raw, COLOR_SIGNAL to hueStep.coerceIn(1, 127))

    /** Sets brightness as the app's own 0..5 scale; the lamp works in 1..6. */
    suspend fun setBrightness(zone: LampZone, level: Int): AmbienceResult =
        write(AREA_SET to zone.raw, BRIGHTNESS_SET to (level.coerceIn(0, 5) + 1))

    suspend fun setMusicSync(enabled: Boolean): AmbienceResult =
        write(MUSIC_SET to switchToRaw(enabled))

    suspend fun setNightDimming(enabled: Boolean): AmbienceResult =
        write(NIGHT_DIMMING_SET to switchToRaw(enabled))

    /** Whether the unit exposes a lamp color signal and reports the lamp as fitted. */
    suspend fun lampReady(): Boolean = withContext(Dispatchers.IO) {
        val signals = lampSignals()
        if (colorSignal(signals) == null) return@withContext false
        lampFitted(signals)
    }

    /**
     * The ambient-lamp signals the probe lists for this unit, or an empty list where it lists
     * none. A non-empty list is cached.
     */
    suspend fun lampSignals(): List<String> = withContext(Dispatchers.IO) {
        // The cache is checked before the connection, so a cached list is returned even while
        // disconnected.
        cachedSignals?.let { return@withContext it }
        if (!privilege.isConnected) return@withContext emptyList()

        val signals = probe("lamps")
            ?.lineSequence()
            ?.mapNotNull { line -> line.substringBefore('=').trim().takeIf { it.isNotBlank() } }
            ?.filterNot { it.startsWith(ERROR_PREFIX) }
            ?.toList()
            .orEmpty()
        Log.d(TAG, "ambient signals on this unit: $signals")
        // An empty list is not cached, so a call made before the shell connects does not lock in
        // "no signals".
        if (signals.isNotEmpty()) cachedSignals = signals
        signals
    }

    private suspend fun write(vararg writes: Pair<String, Int>): AmbienceResult =
        withContext(Dispatchers.IO) {
            if (!privilege.isConnected) return@withContext AmbienceResult.NotConnected

            val payload = writes.joinToString(",") { "${it.first}=${it.second}" }
            val output = probe("write $payload")
                ?: return@withContext AmbienceResult.Refused("no answer from the probe")
            Log.d(TAG, "lamp write -> ${output.replace('\n', ' ')}")

            val lines = output.lines()
            // Each signal must have its own line; the first missing or failed one decides the
            // result, and later pairs are not checked.
            for ((signal, _) in writes) {
                val line = lines.firstOrNull {
                    // Matching the name plus "=" or a space keeps a shorter signal from claiming a
                    // longer one's line, e.g. AREA_STATE is a prefix of AREA_SET.
                    it.startsWith("$signal=") || it.startsWith("$signal ")
                }
                when {
                    line == null -> return@withContext AmbienceResult.Refused(
                        output.trim().ifBlank { "no answer" }
                    )
                    !line.contains(" OK") -> return@withContext AmbienceResult.Refused(
                        line.substringAfter(ERROR_PREFIX).trim()
                    )
                }
            }
            // Reached only when every written signal answered OK. Callers always pass at least one
            // pair, so last() never sees an empty array.
            AmbienceResult.Synced(writes.last().first)
        }

    private fun colorSignal(signals: List<String>): String? =
        signals.firstOrNull { it == COLOR_SIGNAL }
            ?: signals.firstOrNull { it.contains(COLOR_HINT) && "HAS_" !in it }

    /**
     * Two first calls running at once can both run the probe; the last assignment stands.
     */
    @Volatile
    private var cachedSignals: List<String>? = null

    /** The result of the first completed [lampFitted] check. */
    @Volatile
    private var cachedFitted: Boolean? = null

    private suspend fun lampFitted(signals: List<String>): Boolean = withContext(Dispatchers.IO) {
        cachedFitted?.let { return@withContext it }

        // Without a capability signal there is nothing to gate on, so the lamp counts as fitted.
        val hint = signals.firstOrNull { CAPABILITY_HINT in it } ?: return@withContext true

        val value = probe("read $hint")?.lineSequence()
            ?.firstOrNull { it.startsWith(hint) }
            ?.substringAfter('=')?.trim()?.toIntOrNull()

        // Only an explicit 0 means the lamp is missing; no readable value counts as fitted.
        val fitted = value != 0
        Log.d(TAG, "$hint=$value -> lamp fitted: $fitted")
        // A failed or unreadable probe read also caches true here, and that answer holds for the
        // life of this object.
        cachedFitted = fitted
        fitted
    }

    private fun probe(args: String): String? {
        val result = privilege.exec(
            "app_process -Djava.class.path=$apkPath /system/bin $PROBE_CLASS $args",
            PROBE_TIMEOUT_MS
        )
            ?: return null
        // A reply that opens with the error prefix is treated as no reply, so callers report "no
        // answer from the probe" rather than the probe's text. Error lines further down are left
        // for the callers to parse.
        if (result.output.startsWith(ERROR_PREFIX)) {
            Log.d(TAG, "probe said: ${result.output.lineSequence().firstOrNull()}")
            return null
        }
        return result.output
    }

    private companion object {
        const val TAG = "AmbienceController"
        const val SWITCH_SIGNAL = "SET_INTERIOR_ATMOSPHERE_LAMP_SWITCH"
        const val LAMP_ON = 1

        const val CAPABILITY_HINT = "HAS_"

        // Signals read back by readLamp.
        const val AREA_STATE = "SET_INTERIOR_ATMOSPHERE_LAMP_AREA"
        const val FRONT_COLOR_STATE = "SET_IAL_FRONT_COLOR"
        const val REAR_COLOR_STATE = "SET_IAL_BACK_COLOR"
        const val FRONT_BRIGHTNESS_STATE = "SET_IAL_FRONT_BRIGHTNESS"
        const val REAR_BRIGHTNESS_STATE = "SET_IAL_BACK_BRIGHTNESS"
        const val MUSIC_STATE = "SET_MUSIC_MODE_STATE"
        const val NIGHT_DIMMING_STATE = "0x33A7CAC2"

        val STATE_SIGNALS = listOf(
            AREA_STATE, FRONT_COLOR_STATE, REAR_COLOR_STATE,
            FRONT_BRIGHTNESS_STATE, REAR_BRIGHTNESS_STATE, MUSIC_STATE, NIGHT_DIMMING_STATE
        )

        const val NIGHT_DIMMING_SET = "0xFDEA783A"
        const val AREA_SET = "SET_INTERIOR_ATMOSPHERE_LAMP_AREA_SET"
        const val COLOR_SIGNAL = "SET_INTERIOR_ATMOSPHERE_LAMP_COLOR_SET"
        const val BRIGHTNESS_SET = "SET_INTERIOR_ATMOSPHERE_LAMP_BRIGHTNESS_SET"
        const val MUSIC_SET = "SET_MUSIC_MODE_STATE_SET"
        const val COLOR_HINT = "COLOR"
        const val ERROR_PREFIX = "ERR "
        const val PROBE_CLASS = "com.welriro.wolfos.data.cardata.BydAutoProbe"

        /**
         * Applies to each probe run separately, so apply() with its signal listing can wait
         * through two timeouts.
         */
        const val PROBE_TIMEOUT_MS = 6_000L

        /** Parses one `SIGNAL=value` line; lines without a signal name or numeric value are dropped. */
        fun parseLine(line: String): Pair<String, Int>? {
            // With no "=", the default "" fails toIntOrNull and the line is dropped, e.g.
            // "SIGNAL=12" gives ("SIGNAL", 12), "SIGNAL" gives null.
            val reported = line.substringAfter('=', "").trim().toIntOrNull()
            val signal = line.substringBefore('=', "").trim()
            if (signal.isEmpty() || reported == null) return null
            return signal to reported
        }

        /** A negative value counts as no reading. */
        fun Map<String, Int>.reading(signal: String): Int? = this[signal]?.takeIf { it >= 0 }

        /** Hue steps outside 1..127 count as no reading. */
        fun Map<String, Int>.setting(colorSignal: String, brightnessSignal: String): LampSetting =
            LampSetting(
                reading(colorSignal)?.takeIf { it in 1..127 },
                reading(brightnessSignal)?.let { levelFromRaw(it) }
            )

        /**
         * Inverse of setBrightness: raw 4 gives level 3; raw 0 or 7 gives null.
         */
        fun levelFromRaw(raw: Int): Int? = (raw - 1).takeIf { it in 0..5 }

        /** Switch values: 1 is on, 2 is off. */
        fun switchFromRaw(raw: Int): Boolean? = when (raw) {
            1 -> true
            2 -> false
            else -> null
        }

        /**
         * Same 1 = on, 2 = off encoding that switchFromRaw reads.
         */
        fun switchToRaw(enabled: Boolean): Int = if (enabled) 1 else 2
    }
}
