/*
 * Carries live sound from the microphone straight to the car's exterior speaker. start() creates a
 * Session and requests transient audio focus, then asks the router to hold the speaker; only after
 * that does it open an AudioRecord and an AudioTrack and hand both to a worker thread running
 * carry(). The worker copies 10 ms chunks, measures each chunk's peak and lets HowlGuard cut the
 * gain on sustained loud input. stop() clears the session's open flag, which ends the worker loop,
 * cancels the watch job, abandons focus and gives the speaker back; the worker releases the audio
 * objects itself.
 */
package com.welriro.wolfos.data.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Talking out of the car through its own loudspeaker.
 */
class Megaphone(context: Context, private val router: OutsideSpeakerRouter) {

    private val audioManager =
        context.applicationContext.getSystemService(AudioManager::class.java)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Callbacks compare the Session they started with against this field by identity, so a stale
     * callback from an earlier run cannot stop a newer one.
     */
    private var session: Session? = null
    private var thread: Thread? = null
    private var focus: AudioFocusRequest? = null
    private var watch: Job? = null

    private val _talking = MutableStateFlow(false)
    val talking: StateFlow<Boolean> = _talking.asStateFlow()

    /** Emits whenever the howl guard lowers the gain. */
    private val _feedback = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * extraBufferCapacity of 1 lets the worker thread's tryEmit succeed without suspending; a
     * second howl while one is still buffered for a slow collector is dropped.
     */
    val feedback: SharedFlow<Unit> = _feedback.asSharedFlow()

    private val _level = MutableStateFlow(0f)
    /**
     * Peak of the last chunk as a fraction of FULL_SCALE, from 0 to 1, written by the worker and
     * reset to 0 when it ends.
     */
    val level: StateFlow<Float> = _level.asStateFlow()

    /**
     * Every failure path calls stop() before onFailed, so talking is already false when the
     * callback runs.
     */
    fun start(onFailed: (TalkFailure) -> Unit) {
        if (session != null) return

        val current = Session()
        session = current
        _talking.value = true
        // The focus result is not checked; the session goes on whether or not focus is granted.
        requestFocus()

        scope.launch {
            // The microphone is only opened once the speaker is held.
            val held = router.hold(this@Megaphone)

            // The session may have been stopped while we were asking.
            if (!current.open) return@launch

            if (!held) {
                Log.w(TAG, "the outside speaker would not switch on")
                stop()
                onFailed(TalkFailure.NO_SPEAKER)
                return@launch
            }

            // Let the previous worker thread finish first.
            thread?.join(JOIN_MS)

            // The track is opened only if the microphone opened; if the track then fails, the
            // microphone is released here because no worker will own it.
            val mic = openRecord()
            val speaker = if (mic != null) openTrack() else null
            if (mic == null || speaker == null) {
                mic?.release()
                stop()
                onFailed(TalkFailure.NO_MICROPHONE)
                return@launch
            }

            // From here the worker owns mic and speaker and releases them in its finally block.
            val worker = Thread({ carry(current, mic, speaker) }, TAG)
            worker.start()
            thread = worker

            // Both timers run as children of watch, so the cancel in stop() ends the
            // unreachable-speaker wait and the 120 000 ms cap together.
            watch = scope.launch {
                // Stop when the outside speaker becomes unreachable.
                launch {
                    router.state.first { it == OutsideState.UNREACHABLE }
                    if (session === current) {
                        stop()
                        onFailed(TalkFailure.NO_SPEAKER)
                    }
                }
                // Talking is capped at MAX_TALK_MS.
                delay(MAX_TALK_MS)
                if (session === current) stop()
            }
        }
    }

    /** Ends the current session and gives the speaker back. */
    fun stop() {
        val current = session ?: return
        // Open is volatile, so the worker sees this on its next loop check, at most about one
        // blocking read of 10 ms later.
        current.open = false
        session = null
        _talking.value = false
        watch?.cancel()
        watch = null
        abandonFocus()
        // The router release runs on scope, after focus has already been abandoned.
        scope.launch { router.release(this@Megaphone) }
    }

    private fun openRecord(): AudioRecord? {
        // The record buffer is twice the platform minimum.
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, ENCODING)
        if (min <= 0) return null
        return try {
            AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.MIC)
                .setAudioFormat(format(AudioFormat.CHANNEL_IN_MONO))
                .setBufferSizeInBytes(min * 2)
                .build()
        } catch (e: Exception) {
            Log.w(TAG, "could not open the microphone", e)
            null
        }.also {
            // A builder can hand back an object that never initialised; it is released and the
            // return leaves openRecord with null.
            if (it != null && it.state != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "the microphone did not initialise")
                it.release()
                return null
            }
        }
    }

    private fun openTrack(): AudioTrack? {
        // The track takes ExteriorSpeaker.attributes, not FOCUS_ATTRIBUTES, and is built in
        // low-latency stream mode.
        val min = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, ENCODING)
        if (min <= 0) return null
        return try {
            AudioTrack.Builder()
                .setAudioAttributes(ExteriorSpeaker.attributes)
                .setAudioFormat(format(AudioFormat.CHANNEL_OUT_MONO))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(min * 2)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .build()
        } catch (e: Exception) {
            Log.w(TAG, "could not open the speakers", e)
            null
        }.also {
            if (it != null && it.state != AudioTrack.STATE_INITIALIZED) {
                Log.w(TAG, "the speakers did not initialise")
                it.release()
                return null
            }
        }
    }

    /** Attaches echo cancellation and noise suppression where the device offers them. */
    private fun cleanUp(record: AudioRecord): List<AudioEffect> {
        // Effects attach to the recorder's session id and are returned so carry() can release them
        // once the loop ends.
        val id = record.audioSessionId
        val effects = mutableListOf<AudioEffect>()
        if (AcousticEchoCanceler.isAvailable()) {
            // A failed or null creation is skipped, so the list may hold zero, one or two effects.
            runCatching { AcousticEchoCanceler.create(id) }.getOrNull()
                ?.apply { setEnabled(true) }?.let(effects::add)
        }
        if (NoiseSuppressor.isAvailable()) {
            runCatching { NoiseSuppressor.create(id) }.getOrNull()
                ?.apply { setEnabled(true) }?.let(effects::add)
        }
        return effects
    }

    private fun carry(current: Session, mic: AudioRecord, speaker: AudioTrack) {
        // Audio priority for the loop from microphone to speaker.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

        val chunk = ShortArray(CHUNK_FRAMES)
        val cleanUp = cleanUp(mic)
        val guard = HowlGuard()
        try {
            mic.startRecording()
            speaker.play()
            while (current.open) {
                // read blocks until a chunk arrives; a negative count is an error code and ends
                // the loop, while zero writes nothing.
                val read = mic.read(chunk, 0, chunk.size)
                if (read < 0) {
                    Log.w(TAG, "the microphone stopped: $read")
                    break
                }
                var peak = 0
                for (i in 0 until read) peak = maxOf(peak, abs(chunk[i].toInt()))
                // For example, a peak of 30147 gives about 0.92, just at HOWL_LEVEL; a sample of
                // -32768 gives exactly 1.0.
                val reading = peak / FULL_SCALE
                // The guard sees the level before gain is applied, so a lowered gain only eases a
                // howl through the acoustic loop back into the microphone.
                if (guard.hear(reading, read)) {
                    Log.w(TAG, "feedback: gain down to ${guard.gain}")
                    _feedback.tryEmit(Unit)
                }
                _level.value = reading
                if (guard.gain < 1f) {
                    for (i in 0 until read) {
                        // Gain never exceeds 1, so the scaled value always fits in a Short; -32768
                        // at gain 0.5 becomes -16384.
                        chunk[i] = (chunk[i] * guard.gain).roundToInt().toShort()
                    }
                }
                if (read > 0) speaker.write(chunk, 0, read)
            }
        } catch (e: Exception) {
            Log.w(TAG, "talking stopped", e)
        } finally {
            cleanUp.forEach { runCatching { it.release() } }
            runCatching { mic.stop() }
            mic.release()
            runCatching { speaker.stop() }
            speaker.release()
            _level.value = 0f
            // If the loop ended on its own, from a read error or an exception, stop() is scheduled
            // on scope; the identity check skips it if a newer session has started.
            if (current.open) scope.launch { if (session === current) stop() }
        }
    }

    /** Halves the gain when the level stays near full scale for HOWL_MS. */
    class HowlGuard {
        /**
         * Counts consecutive frames whose chunk peak is at or above HOWL_LEVEL; any quieter chunk
         * resets it.
         */
        private var pinnedFrames = 0
        var gain = 1f
            private set

        fun hear(level: Float, frames: Int): Boolean {
            if (level < HOWL_LEVEL) {
                pinnedFrames = 0
                return false
            }
            pinnedFrames += frames
            // Threshold is 48000 * 300 / 1000 = 14400 frames, i.e. 30 chunks of 480; gain then
            // steps 1, 0.5, 0.25, 0.125 and stays there, returning false from then on.
            if (pinnedFrames < SAMPLE_RATE * HOWL_MS / 1000) return false
            pinnedFrames = 0
            if (gain <= MIN_GAIN) return false
            gain = (gain / 2f).coerceAtLeast(MIN_GAIN)
            return true
        }
    }

    private fun requestFocus() {
        // Repeated calls keep the first request so abandonFocus() releases the same object.
        if (focus != null) return
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(FOCUS_ATTRIBUTES)
            .build()
        // Errors and a denied request are swallowed, and the request is stored either way so it is
        // still abandoned later.
        runCatching { audioManager?.requestAudioFocus(request) }
        focus = request
    }

    private fun abandonFocus() {
        val request = focus ?: return
        focus = null
        runCatching { audioManager?.abandonAudioFocusRequest(request) }
    }

    private class Session {
        /**
         * Written on the scope in stop(), read on the worker thread, hence volatile.
         */
        @Volatile var open = true
    }

    companion object {
        const val TAG = "Megaphone"
        const val SAMPLE_RATE = 48_000
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT

        const val MAX_TALK_MS = 120_000L

        const val JOIN_MS = 300L

        /**
         * Dividing by 32768 maps the most negative 16-bit sample to 1.0 and the most positive to
         * just under 1.
         */
        const val FULL_SCALE = 32768f

        // 10 ms at 48 kHz.
        const val CHUNK_FRAMES = 480

        const val MIN_GAIN = 0.125f

        // A peak at or above HOWL_LEVEL held for HOWL_MS counts as a howl.
        const val HOWL_LEVEL = 0.92f
        const val HOWL_MS = 300

        val FOCUS_ATTRIBUTES: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        /**
         * Shared by the recorder and the track so both run at 48 kHz, 16-bit PCM, differing only
         * in channel mask.
         */
        fun format(channels: Int): AudioFormat =
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(channels)
                .setEncoding(ENCODING)
                .build()
    }
}
