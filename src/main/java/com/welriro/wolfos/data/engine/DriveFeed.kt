package com.welriro.wolfos.data.engine

import android.os.SystemClock
import android.util.Log
import com.welriro.wolfos.data.cardata.BydAutoSource
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Streams accelerator pedal, speed and gear selector readings from a
 * privileged `BydAutoProbe drive` listener and reports the feed's state.
 *
 * The privileged shell delivers chunks on its own thread, so [consume]
 * synchronizes on [pending]. [lastLineAt] and [linesSinceOpen] are also
 * written from the coroutine, hence `@Volatile`.
 */
class DriveFeed(
    private val privilege: PrivilegedShell,
    private val apkPath: String,
) {
    /**
     * One decoded listener line. [pedal] is `null` when the sensor isn't
     * reading.
     */
    data class Sample(val pedal: Int?, val speedKmh: Float?, val selector: DriveSelector)

    private val _status = MutableStateFlow(FeedStatus.OFF)
    val status: StateFlow<FeedStatus> = _status.asStateFlow()

    private val pedalRange = PedalRange()

    @Volatile var throttle: Float = 0f
        private set

    /** `NaN` while the last line carried no speed reading. */
    @Volatile var speedKmh: Float = Float.NaN
        private set

    @Volatile var selector: DriveSelector = DriveSelector.UNKNOWN
        private set

    @Volatile private var stream: AutoCloseable? = null
    @Volatile private var lastLineAt = 0L
    @Volatile private var linesSinceOpen = 0

    private var job: Job? = null

    /** Whether a reading line arrived within [STALE_MS]. */
    fun isFresh(): Boolean = SystemClock.elapsedRealtime() - lastLineAt < STALE_MS

    fun start(scope: CoroutineScope) {
        if (job?.isActive == true) return
        _status.value = FeedStatus.CONNECTING

        job = scope.launch {
            var openedOnce = false
            var dryOpens = 0
            while (isActive) {
                // `linesSinceOpen` catches a stream that opened fine but never
                // yielded a reading before it ended.
                if (stream == null) {
                    if (openedOnce) {
                        // Counts consecutive streams that ended without a reading line; any stream
                        // that produced a line resets the count.
                        if (linesSinceOpen == 0) dryOpens++ else dryOpens = 0
                    }
                    if (dryOpens >= GIVE_UP_AFTER) {
                        _status.value = FeedStatus.UNAVAILABLE
                        throttle = 0f
                        delay(GIVE_UP_RETRY_MS)
                        // Resuming one short of the limit means a single further failed or dry
                        // open sends the loop back to this 30 s wait, rather than three.
                        dryOpens = GIVE_UP_AFTER - 1
                    }
                    // Cleared so a failed open, already counted below, is not counted again as a
                    // dry stream on the next pass.
                    openedOnce = false
                    if (!open()) {
                        dryOpens++
                        if (!privilege.isConnected) _status.value = FeedStatus.UNAVAILABLE
                        delay(RETRY_MS)
                        continue
                    }
                    openedOnce = true
                }

                if (!isFresh()) {
                    // Speed and selector keep their last values; only throttle is forced to zero.
                    throttle = 0f
                    // Only a feed that was delivering drops back to CONNECTING; UNAVAILABLE and
                    // OFF stay as they are.
                    if (_status.value == FeedStatus.LIVE || _status.value == FeedStatus.NO_PEDAL) {
                        _status.value = FeedStatus.CONNECTING
                    }
                    // No line for this long means the listener is gone; drop
                    // the stream so the loop opens a new one.
                    if (SystemClock.elapsedRealtime() - lastLineAt > RESTART_MS) {
                        closeStream()
                    }
                }
                delay(CHECK_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        // The job is cancelled first so the loop cannot reopen a stream after this close.
        closeStream()
        throttle = 0f
        speedKmh = Float.NaN
        selector = DriveSelector.UNKNOWN
        _status.value = FeedStatus.OFF
    }

    private fun closeStream() {
        runCatching { stream?.close() }
        stream = null
    }

    private fun open(): Boolean {
        if (!privilege.isConnected) return false
        // Kill any listener left over from an earlier stream.
        privilege.exec("pkill -f '$PROBE_CLASS drive'")
        // A partial line from the previous stream would otherwise glue onto
        // the next stream's first line.
        synchronized(pending) { pending.setLength(0) }
        // Starting the clock now gives the new stream the full RESTART_MS (4 s) to deliver a line
        // before the staleness check drops it.
        lastLineAt = SystemClock.elapsedRealtime()
        linesSinceOpen = 0
        val closeable = run {
            // All signals are requested in one listener call.
            val cmd = "app_process -Djava.class.path=$apkPath /system/bin " +
                "$PROBE_CLASS drive ${INTERVAL_MS} ${SIGNALS.joinToString(",")}"
            // When the listener ends, clearing the stream makes the loop reopen on its next pass.
            privilege.streamShell(cmd, onStdout = { consume(it) }, onExit = { stream = null })
        } ?: run {
            Log.d(TAG, "could not open the drive feed")
            return false
        }
        stream = closeable
        return true
    }

    private val pending = StringBuilder()

    /**
     * Takes raw chunks from the stream, splits them into lines and applies
     * only the last reading line of the chunk; `ERR` lines are logged.
     */
    private fun consume(chunk: ByteArray) {
        var sample: String? = null
        synchronized(pending) {
            pending.append(String(chunk, Charsets.UTF_8))
            while (true) {
                val cut = pending.indexOf("\n")
                if (cut < 0) break
                val line = pending.substring(0, cut).trim()
                pending.delete(0, cut + 1)
                // A later reading line in the same chunk replaces an earlier one, since only the
                // newest values matter.
                if (line.startsWith("d ")) sample = line
                else if (line.startsWith("ERR")) Log.d(TAG, "drive feed: $line")
            }
            // Drop an unterminated remainder that grew too long.
            if (pending.length > MAX_PENDING) pending.setLength(0)
        }
        // Applied outside the lock, so parsing and state updates never hold up the shell thread
        // appending chunks.
        sample?.let(::apply)
    }

    private fun apply(line: String) {
        val sample = parse(line) ?: return
        lastLineAt = SystemClock.elapsedRealtime()
        linesSinceOpen++
        sample.pedal?.let { throttle = pedalRange.fraction(it) }
            ?: run { throttle = 0f }
        speedKmh = sample.speedKmh ?: Float.NaN
        selector = sample.selector

        // NO_PEDAL means lines are arriving but neither accelerator signal has a reading.
        _status.value = if (sample.pedal != null) FeedStatus.LIVE else FeedStatus.NO_PEDAL
    }

    companion object {
        private const val TAG = "DriveFeed"
        private const val PROBE_CLASS = "com.welriro.wolfos.data.cardata.BydAutoProbe"

        internal const val INTERVAL_MS = 40L
        /**
         * At 40 ms per line, 600 ms is about 15 missed lines and 4 s is about 100.
         */
        private const val STALE_MS = 600L
        private const val RESTART_MS = 4_000L
        private const val CHECK_MS = 250L
        private const val RETRY_MS = 3_000L
        private const val MAX_PENDING = 16 * 1024
        private const val GIVE_UP_AFTER = 3
        private const val GIVE_UP_RETRY_MS = 30_000L

        internal val SIGNALS = listOf(
            "SPEED_ACCELERATOR_S",
            "SPEED_ACCELERATOR_DEPTH_10D",
            "STATISTIC_SPEED_SIG_VDIS",
            "GEARBOX_AUTO_MODE_TYPE",
        )

        /**
         * Parses one listener line: `d` followed by one integer per entry of
         * [SIGNALS], in that order.
         */
        internal fun parse(line: String): Sample? {
            val parts = line.trim().split(' ')
            // Extra trailing fields are accepted; fewer than one per signal reject the line.
            if (parts.size < SIGNALS.size + 1 || parts[0] != "d") return null
            // The return leaves parse itself, because map is inline: one non-integer field rejects
            // the whole line, including the empty fields that doubled spaces produce.
            val v = parts.drop(1).map { it.toIntOrNull() ?: return null }
            // The pedal comes from whichever of the two accelerator signals
            // carries a reading.
            val pedal = v[0].takeIf(::isReading) ?: v[1].takeIf(::isReading)
            return Sample(
                pedal = pedal,
                speedKmh = v[2].takeIf(::isReading)?.toFloat(),
                selector = when (v[3]) { 1 -> DriveSelector.PARK; 2 -> DriveSelector.REVERSE; 3 -> DriveSelector.NEUTRAL; 4 -> DriveSelector.DRIVE; 5 -> DriveSelector.SPORT; else -> DriveSelector.UNKNOWN },
            )
        }

        /** Whether [raw] is a real reading rather than an error or unavailable flag. */
        private fun isReading(raw: Int): Boolean = raw >= 0 && !BydAutoSource.isUnavailable(raw) &&
            raw != -10086 && raw != -999999
    }
}
