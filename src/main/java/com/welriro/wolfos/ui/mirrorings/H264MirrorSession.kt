package com.welriro.wolfos.ui.mirrorings

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Mirror one display via the device's own H.264 encoder: `screenrecord` runs on the privileged
 * shell streaming its stdout as an Annex-B byte stream, which we split into NAL units ourselves
 * (state kept across reads), group into access units (SPS/PPS cached and fed as CODEC_CONFIG), and
 * feed to a hardware `MediaCodec` decoder rendering straight into [surface].
 *
 * Failures degrade to [onNoSignal] instead of propagating.
 */
internal class H264MirrorSession(
    private val adb: PrivilegedShell,
    private val display: CarDisplay,
    private val surface: Surface,
    private val onNoSignal: () -> Unit,
) {
    @Volatile private var codec: MediaCodec? = null
    private var stream: AutoCloseable? = null
    private var feeder: Thread? = null
    @Volatile private var running = false
    @Volatile private var sawFrame = false
    private var receivedBytes = 0L

    /** One STREAM CYCLE per screenrecord process. Advanced on every open, so only the exit of the
     *  current cycle re-opens the stream; a stale exit from a stream we already replaced is ignored. */
    @Volatile private var streamGeneration = 0
    @Volatile private var restarting = false
    @Volatile private var streamOpenedAt = 0L
    private var quickExits = 0

    /** The screenrecord command built in [start], reused for every re-open. */
    private var command = ""

    /** Guards [stream] so that handing over a newly opened stream and closing the current one can
     *  never interleave. */
    private val streamLock = Any()

    /** Guards swapping [codec] in [restartCodec] against the feeder taking an input index and
     *  queueing it, so an index is always queued on the codec that handed it out. Fair, so the
     *  feeder's repeated polls can't hold off a restart. */
    private val codecLock = ReentrantLock(true)

    /** Input buffer indices the codec has handed to us and that aren't in use yet. */
    private val availableInputs = LinkedBlockingQueue<Int>()
    private val accessUnitQueue = LinkedBlockingQueue<AccessUnit>()

    /** Monotonic PTS counter: every queued input buffer advances it by [FRAME_PTS_STEP_US]. */
    private var ptsUs = 0L

    fun start() {
        // Keep both dimensions at least 2 px.
        val w = display.widthPx.coerceAtLeast(2)
        val h = display.heightPx.coerceAtLeast(2)
        // screenrecord's `--display-id` takes the PHYSICAL id; without one we can't record THIS display.
        val physical = display.physicalId
        if (physical == null) {
            Log.w(TAG, "display ${display.displayId} has no physical id; screenrecord can't capture it")
            onNoSignal()
            return
        }
        running = true
        try {
            val c = createAndStartDecoder(w, h)
            codec = c

            // The trailing `-` sends the H.264 stream to stdout; 2000000 bit/s is 2 Mbit/s.
            command = "screenrecord --output-format=h264 --display-id $physical " +
                "--size ${w}x$h --bit-rate 2000000 -"

            // A failed open releases the codec created above before reporting no signal.
            if (!openStream()) { stop(); onNoSignal(); return }

            // The feeder starts only after a stream opened; bytes arriving earlier are already
            // queued as access units.
            feeder = Thread { feedLoop() }.apply { isDaemon = true; name = "h264-feeder"; start() }
            startWatchdog()
        } catch (t: Throwable) {
            Log.e(TAG, "H264 start failed", t)
            stop()
            onNoSignal()
        }
    }

    fun stop() {
        running = false
        // Close OUR stream under the lock, so no re-open can slip past this close.
        closeStream()
        // Also kill the device process ourselves rather than trusting that closing the stream ends it.
        killRemoteScreenrecord()
        // Let the feeder's codec call finish BEFORE we stop()/release() the codec out from under it:
        // interrupt it, then wait (bounded) so it actually exits.
        val t = feeder
        if (t != null) {
            t.interrupt()
            // Bounded so stop() returns even if the feeder doesn't exit; the codec is then
            // released regardless.
            try { t.join(1000) } catch (e: Throwable) {}
        }
        feeder = null
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null
        accessUnitQueue.clear(); availableInputs.clear()
        // Drop partial parse state so a later start() doesn't splice old bytes onto a new stream.
        accumulator.reset(); pendingAU.reset(); pendingHasVcl = false
    }

    /** Best-effort kill of the remote screenrecord. Guarded — if the shell is down this throws, and
     *  the error must not escape [stop]. */
    private fun killRemoteScreenrecord() {
        try { adb.exec("pkill -f screenrecord") } catch (e: Throwable) {}
    }

    /** Open the screenrecord stream, retrying up to [STREAM_RETRIES] times: after a null from
     *  PrivilegedShell, kill the remote screenrecord again, back off and retry.
     *  Advances [streamGeneration] so only THIS cycle's eventual exit can trigger a re-open. Returns
     *  false only after the attempts are exhausted (or we were stopped mid-retry). */
    private fun openStream(): Boolean {
        // Clears a screenrecord left running by an earlier session before the first attempt.
        killRemoteScreenrecord()
        repeat(STREAM_RETRIES) { attempt ->
            if (!running) return false
            Log.d(TAG, "starting h264 stream (attempt ${attempt + 1})")
            // Bump the generation before opening so the exit callback captured below carries this
            // attempt's number.
            streamGeneration++
            val thisGen = streamGeneration
            streamOpenedAt = SystemClock.elapsedRealtime()
            val opened = adb.streamShell(
                command,
                { chunk -> onData(chunk) },
                { onStreamExit(thisGen) },
            )
            if (opened != null) {
                // Hand the new stream over ONLY while the session is still live AND still on this
                // generation; otherwise a racing stop() would never see it, so close it here.
                val keep = synchronized(streamLock) {
                    // A stop() or newer open since this attempt began makes the stream stale; it
                    // is closed instead of stored.
                    val live = running && thisGen == streamGeneration
                    if (live) stream = opened
                    live
                }
                if (!keep) runCatching { opened.close() }
                // Counts as opened even when closed here, so the retry loop stops either way.
                return true
            }
            Log.w(TAG, "streamShell returned null, retrying in ${STREAM_RETRY_MS}ms")
            killRemoteScreenrecord()
            try { Thread.sleep(STREAM_RETRY_MS) } catch (e: Throwable) {}
        }
        Log.e(TAG, "streamShell failed after $STREAM_RETRIES attempts")
        return false
    }

    /** Close the CURRENT stream under the lock (see [streamLock]). Safe to call when nothing is open. */
    private fun closeStream() {
        synchronized(streamLock) {
            runCatching { stream?.close() }
            stream = null
        }
    }

    /** The current stream ended. If we are still running and this is the live cycle, screenrecord
     *  exited on its own — restart it onto the still-wired surface. A stale callback (generation
     *  already moved on) or a stop() race (running already false) is ignored. */
    private fun onStreamExit(gen: Int) {
        // Runs on the thread delivering the exit callback.
        if (!running || gen != streamGeneration) return
        // Decode what the ended stream still left in the accumulator.
        drainFinalFrame()
        // Crash-loop guard: give up only after several consecutive streams that lived shorter than
        // [MIN_STREAM_LIFETIME_MS].
        val lifetime = SystemClock.elapsedRealtime() - streamOpenedAt
        // Example: runs of 2 s, 3 s and 1 s reach 3 and give up; one run of 5 s or more resets the
        // count to 0.
        quickExits = if (lifetime < MIN_STREAM_LIFETIME_MS) quickExits + 1 else 0
        if (quickExits >= MAX_QUICK_EXITS) {
            Log.w(TAG, "screenrecord keeps exiting within ${MIN_STREAM_LIFETIME_MS}ms; giving up")
            stop(); onNoSignal(); return
        }
        // Re-open on its own short-lived daemon thread, not on the thread delivering this callback.
        Log.i(TAG, "screenrecord ended after ${lifetime}ms; restarting it")
        Thread {
            closeStream()
            // The running check keeps a stop() during the retries from reporting no signal a
            // second time.
            if (!openStream() && running) { stop(); onNoSignal() }
        }.apply { isDaemon = true; name = "h264-restart"; start() }
    }

    // Bytes received but not yet split into NAL units (state persists across onData reads — NAL units
    // can split across reads).
    private val accumulator = ByteArrayOutputStream()

    /** Route whatever is left in the accumulator as a final NAL unit and flush the pending access
     *  unit, so the tail of the ended stream is still decoded. */
    private fun drainFinalFrame() {
        // Same lock as onData, so the final drain can't interleave with a late chunk.
        synchronized(accumulator) {
            val rest = accumulator.toByteArray()
            accumulator.reset()
            // Leftover bytes not starting with a start code are discarded.
            if (startCodeLen(rest, 0) > 0) routeNal(rest, nalType(rest))
            flushPendingAU()
        }
    }

    private fun onData(chunk: ByteArray) {
        if (!running) return
        receivedBytes += chunk.size
        synchronized(accumulator) {
            accumulator.write(chunk)
            val buf = accumulator.toByteArray()
            // Only the NAL units before the LAST start code are known to be complete; the bytes from
            // that start code on stay in the accumulator until more data arrives.
            val lastNsc = lastStartCodeIndex(buf)
            // A start code at index 0, or none yet, means no unit is known to be complete, so
            // everything stays buffered until more bytes arrive.
            if (lastNsc <= 0) return
            for (nal in extractNalUnits(buf, lastNsc)) routeNal(nal, nalType(nal))
            // Example: a 10-byte buffer with start codes at 0 and 6 routes bytes 0–5 as one NAL
            // and keeps bytes 6–9 for the next read.
            accumulator.reset(); accumulator.write(buf, lastNsc, buf.size - lastNsc)
        }
    }

    /** Route one complete NAL: cache SPS/PPS (flushing any access unit they terminate), and collect
     *  VCL slices and other NAL units into the current access unit. */
    private fun routeNal(nal: ByteArray, type: Int) {
        when (type) {
            // An SPS closes the current access unit; config is only enqueued on the PPS, once both
            // parameter sets are cached.
            7 -> { flushPendingAU(); cachedSps = nal.copyOf() }
            8 -> { flushPendingAU(); cachedPps = nal.copyOf(); enqueueConfig() }
            in 1..5 -> {
                // A VCL slice that STARTS a new picture (first_mb_in_slice == 0) closes the previous
                // access unit.
                if (pendingHasVcl && isFirstSliceOfPicture(nal)) flushPendingAU()
                pendingAU.write(nal); pendingHasVcl = true
            }
            else -> {
                // Non-VCL AFTER a slice closes that access unit; non-VCL BEFORE any slice just
                // accumulates (it leads the next access unit).
                if (pendingHasVcl) flushPendingAU()
                pendingAU.write(nal)
            }
        }
    }

    /** Enqueue the collected access unit (if any) and start a new one. */
    private fun flushPendingAU() {
        val bytes = pendingAU.toByteArray()
        pendingAU.reset(); pendingHasVcl = false
        if (bytes.isEmpty()) return
        // Flags 0 queue it as ordinary picture data; only enqueueConfig marks input as
        // CODEC_CONFIG.
        accessUnitQueue.offer(AccessUnit(bytes, 0))
    }

    private val pendingAU = ByteArrayOutputStream()
    private var pendingHasVcl = false

    private class AccessUnit(val data: ByteArray, val flags: Int)

    @Volatile private var cachedSps: ByteArray? = null
    @Volatile private var cachedPps: ByteArray? = null

    /** Enqueue an SPS+PPS CODEC_CONFIG when both are known (after each PPS, and again after a codec
     *  restart so the new decoder is primed immediately). */
    private fun enqueueConfig() {
        val sps = cachedSps ?: return
        val pps = cachedPps ?: return
        // SPS then PPS, each still carrying its own start code, in one CODEC_CONFIG buffer.
        val config = ByteArrayOutputStream().apply {
            write(sps); write(pps)
        }.toByteArray()
        accessUnitQueue.offer(AccessUnit(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG))
        Log.d(TAG, "enqueued CODEC_CONFIG (${sps.size} + ${pps.size} bytes)")
    }

    // The codec is fed from this thread, never from the codec's callback thread.
    private fun feedLoop() {
        try {
            while (running) {
                val au = accessUnitQueue.poll(POLL_MS, TimeUnit.MILLISECONDS) ?: continue
                // The access unit is kept until a free input buffer arrives; each index is taken
                // and queued under [codecLock]. One still held when a restart swaps the codec is
                // dropped, as the restart drops pending access units.
                var owner: MediaCodec? = null
                var fed = false
                while (running && !fed) {
                    codecLock.lock()
                    try {
                        if (owner == null) owner = codec else if (codec !== owner) break
                        val idx = availableInputs.poll(POLL_MS, TimeUnit.MILLISECONDS) ?: continue
                        val c = codec
                        if (c == null) { Thread.sleep(POLL_MS); continue }
                        fed = true
                        // If the buffer can't be fetched, both the access unit and the index
                        // are dropped.
                        val inBuf = runCatching { c.getInputBuffer(idx) }.getOrNull() ?: continue
                        inBuf.clear(); inBuf.put(au.data)
                        // Re-stamp each input with a strictly increasing PTS.
                        ptsUs += FRAME_PTS_STEP_US
                        try { c.queueInputBuffer(idx, 0, au.data.size, ptsUs, au.flags) }
                        catch (e: Exception) { Log.e(TAG, "queueInputBuffer FAILED", e) }
                    } finally { codecLock.unlock() }
                }
            }
        } catch (e: InterruptedException) { /* stopping */ }
    }

    /** A decoder error arrived — rebuild the codec in place and re-prime it with the CACHED SPS/PPS,
     *  keeping the stream and the surface. Only if THAT re-init throws do we degrade for real. */
    private fun restartCodec() {
        codecLock.lock()
        try {
            if (!running || restarting) return
            // Several onError callbacks can each spawn a restart thread; this flag lets only one
            // rebuild run at a time.
            restarting = true
        } finally { codecLock.unlock() }
        Log.i(TAG, "restarting codec after error")
        try {
            codecLock.lock()
            try {
                runCatching { codec?.stop() }
                runCatching { codec?.release() }
                // Queued input indices belong to the old codec and are invalid for the new one;
                // pending access units are dropped too.
                accessUnitQueue.clear(); availableInputs.clear()
                // Same coerced size as start(), so the rebuilt decoder matches the first one.
                codec = createAndStartDecoder(display.widthPx.coerceAtLeast(2), display.heightPx.coerceAtLeast(2))
            } finally { codecLock.unlock() }
            // Without this the new decoder gets slices before any SPS/PPS until the stream sends
            // them again.
            enqueueConfig() // re-prime the fresh decoder (cached SPS/PPS)
        } catch (t: Throwable) {
            Log.e(TAG, "codec restart failed", t)
            stop()
            onNoSignal()
        } finally {
            restarting = false
        }
    }

    /** Build (and start) the AVC decoder bound to [surface] with an async callback. Used by [start]
     *  and by the in-place [restartCodec]. */
    private fun createAndStartDecoder(w: Int, h: Int): MediaCodec {
        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        val c = MediaCodec.createDecoderByType(mime)
        c.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(c: MediaCodec, index: Int) {
                // Indices are only queued here; the feeder thread fills and submits them.
                availableInputs.offer(index)
            }
            override fun onOutputBufferAvailable(c: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                sawFrame = true
                // true renders the frame onto the surface while releasing the buffer.
                try { c.releaseOutputBuffer(index, true) }
                catch (e: Exception) { Log.e(TAG, "releaseOutputBuffer failed", e) }
            }
            override fun onError(c: MediaCodec, e: MediaCodec.CodecException) {
                // Don't tear the session down here: rebuild the codec on another thread instead.
                Log.w(TAG, "codec error: ${e.message}")
                // restartCodec stops and releases this codec, which must not happen from inside
                // its own callback.
                if (running) Thread { restartCodec() }.start()
            }
            override fun onOutputFormatChanged(c: MediaCodec, f: MediaFormat) { Log.d(TAG, "output format changed: $f") }
        })
        try {
            c.configure(MediaFormat.createVideoFormat(mime, w, h), surface, null, 0)
            c.start()
        } catch (t: Throwable) {
            runCatching { c.release() }
            throw t
        }
        return c
    }

    /** Report no signal if no frame has been decoded after [NO_SIGNAL_CHECKS] checks, or earlier if no
     *  new bytes arrived between two checks. */
    private fun startWatchdog() {
        Thread {
            var lastBytes = 0L
            repeat(NO_SIGNAL_CHECKS) {
                try { Thread.sleep(NO_SIGNAL_INTERVAL_MS) } catch (e: Throwable) {}
                // One decoded frame ends the watchdog for good; later stalls are not reported by
                // it.
                if (!running || sawFrame) return@Thread
                val bytes = receivedBytes
                // Example: with no new bytes over one 3 s interval, no signal is reported then
                // instead of waiting the full 15 s.
                if (bytes <= lastBytes) { onNoSignal(); return@Thread }
                lastBytes = bytes
            }
            if (running && !sawFrame) onNoSignal()
        }.apply { isDaemon = true; start() }
    }

    private companion object {
        const val TAG = "H264MirrorSession"
        // Attempts to open the screenrecord stream; between attempts the remote process is killed
        // and we back off.
        const val STREAM_RETRIES = 5
        /**
         * Up to 5 × 1500 ms = 7.5 s of back-off before the open is abandoned.
         */
        const val STREAM_RETRY_MS = 1500L

        // Cap on consecutive short-lived (< MIN_STREAM_LIFETIME_MS) screenrecord runs we'll restart.
        const val MAX_QUICK_EXITS = 3
        const val MIN_STREAM_LIFETIME_MS = 5_000L

        // Poll timeout of the feed loop (next access unit + a free input buffer).
        const val POLL_MS = 50L
        // Re-stamp PTS increment, µs (about 30 fps).
        const val FRAME_PTS_STEP_US = 33_333L
        /**
         * At most 5 × 3000 ms = 15 s before reporting no signal without a decoded frame.
         */
        const val NO_SIGNAL_CHECKS = 5
        const val NO_SIGNAL_INTERVAL_MS = 3000L

        // H.264 NAL + slice helpers. NAL unit type is the low 5 bits of the first byte after the start code.
        private const val Z = 0.toByte()
        private const val ONE = 1.toByte()

        /** Length of the Annex-B start code at [i] (`00 00 00 01` → 4, `00 00 01` → 3), else 0. */
        fun startCodeLen(b: ByteArray, i: Int): Int = when {
            i + 3 < b.size && b[i] == Z && b[i + 1] == Z && b[i + 2] == Z && b[i + 3] == ONE -> 4
            i + 2 < b.size && b[i] == Z && b[i + 1] == Z && b[i + 2] == ONE -> 3
            else -> 0
        }

        /** Last start-code index, searching back from 4 bytes before the end of [b], or -1. */
        fun lastStartCodeIndex(b: ByteArray): Int {
            // Scanning backward, a 4-byte code `00 00 00 01` first matches at its last three
            // bytes, so its leading zero stays with the preceding unit.
            var i = b.size - 4
            while (i >= 0) { if (startCodeLen(b, i) > 0) return i; i-- }
            return -1
        }

        /** NAL units in [0, end) (each including its start code); the last one runs up to [end]. */
        fun extractNalUnits(b: ByteArray, end: Int): List<ByteArray> {
            val units = ArrayList<ByteArray>()
            var i = 0
            var start = -1
            while (i < end) {
                val sc = startCodeLen(b, i)
                // A code that runs past end is not one here: its leading zero ends this unit.
                if (sc > 0 && i + sc <= end) {
                    // Each unit keeps its start code, so decoder input stays in Annex-B form.
                    if (start >= 0) units.add(b.copyOfRange(start, i))
                    start = i
                    i += sc
                } else i++
            }
            // The unit from the last start code before end runs up to end.
            if (start >= 0 && start < end) units.add(b.copyOfRange(start, end))
            return units
        }

        fun nalType(nal: ByteArray): Int {
            val sc = startCodeLen(nal, 0)
            // -1 means no start code or no header byte; routeNal files it under the non-VCL
            // branch. Example: header 0x65 gives 0x65 and 0x1f = 5.
            return if (sc == 0 || sc >= nal.size) -1 else nal[sc].toInt() and 0x1f
        }

        fun isFirstSliceOfPicture(nal: ByteArray): Boolean {
            // nal: [startcode][header byte][RBSP...]. first_mb_in_slice==0 ⟺ RBSP first byte MSB set.
            val sc = startCodeLen(nal, 0)
            val off = sc + 1
            // first_mb_in_slice is Exp-Golomb coded, and the value 0 is the single bit '1', so it
            // sets the MSB of the first payload byte.
            return off < nal.size && (nal[off].toInt() and 0x80) != 0
        }
    }
}
