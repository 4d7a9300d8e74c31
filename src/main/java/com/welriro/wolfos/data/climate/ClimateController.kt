package com.welriro.wolfos.data.climate

import android.content.Context
import android.util.Log
import com.welriro.wolfos.core.model.AcState
import com.welriro.wolfos.core.model.AcStatus
import com.welriro.wolfos.data.cardata.BydAutoProbe
import com.welriro.wolfos.data.cardata.BydAutoSource
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

/**
 * Reads and switches the A/C.
 *
 * The current state comes from [source] when it has a value; otherwise, and for every write,
 * the probe ([BydAutoProbe]) is exec'd through `app_process` via the privileged shell and its
 * `state=` / `ERR` answer is parsed.
 *
 * [observe] polls, at [WATCH_POLL_MS] while [source] is watching and at [PROBE_POLL_MS]
 * otherwise.
 */
class ClimateController(
    private val context: Context,
    private val privilege: PrivilegedShell,
    private val source: BydAutoSource,
) {

    /** The app's own base APK, handed to the probe's `-Djava.class.path`. */
    private val apkPath: String
        get() = context.applicationInfo.sourceDir

    /** The current A/C state, from [source] if it has one, otherwise from the probe. */
    suspend fun read(): AcStatus {
        // A value from the source skips the privileged exec entirely; only a null reading falls
        // through to the probe.
        source.latestValue("AC_POWER_STATE")?.let { raw ->
            return AcStatus(acStateOf(raw))
        }
        return run("state")
    }

    /** The current state, then a fresh reading after every poll interval. */
    fun observe(): Flow<AcStatus> = flow {
        emit(read())
        while (true) {
            // Poll faster only while the source is being watched.
            delay(if (source.isWatching()) WATCH_POLL_MS else PROBE_POLL_MS)
            emit(read())
        }
    }

    /**
     * Writes always go through the probe, never the source; the result is the state the probe
     * reports.
     */
    suspend fun setEnabled(enabled: Boolean): AcStatus = run(if (enabled) "on" else "off")

    private suspend fun run(op: String): AcStatus = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext AcStatus.UNKNOWN
        val result = privilege.exec(
            "app_process -Djava.class.path=$apkPath /system/bin $PROBE_CLASS ac $op",
            TIMEOUT_MS,
        ) ?: return@withContext AcStatus.UNKNOWN
        // Only the first line starting with either prefix counts; any other probe output is
        // ignored.
        val line = result.output
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith(STATE_PREFIX) || it.startsWith(ERROR_PREFIX) }

        // A missing prefix line and an ERR answer both become UNKNOWN; the whole trimmed output is
        // logged so the failure stays visible.
        if (line == null || line.startsWith(ERROR_PREFIX)) {
            val reported = result.output.trim().ifEmpty { "no answer" }
            Log.w(TAG, "ac $op: $reported")
            return@withContext AcStatus.UNKNOWN
        }

        Log.d(TAG, "ac $op: $line")
        // The token runs from after "state=" to the first space, so "state=ON x" gives ON; a name
        // AcState lacks makes valueOf throw, which maps to UNKNOWN.
        val state = runCatching { AcState.valueOf(line.removePrefix(STATE_PREFIX).substringBefore(' ')) }
            .getOrDefault(AcState.UNKNOWN)
        AcStatus(state)
    }

    companion object {
        const val TIMEOUT_MS = 10_000L

        /** Poll interval while the source is not being watched. */
        const val PROBE_POLL_MS = 60_000L

        /** Poll interval while the source is being watched. */
        const val WATCH_POLL_MS = 2_000L

        /** Maps the raw A/C value: `0` off, `1` on, anything else unknown. */
        fun acStateOf(raw: Int): AcState = when (raw) {
            0 -> AcState.OFF
            1 -> AcState.ON
            else -> AcState.UNKNOWN
        }

        const val STATE_PREFIX = "state="
        const val ERROR_PREFIX = "ERR"

        const val TAG = "ClimateController"

        val PROBE_CLASS: String = BydAutoProbe::class.java.name
    }
}
