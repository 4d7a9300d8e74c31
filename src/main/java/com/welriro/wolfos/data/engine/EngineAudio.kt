package com.welriro.wolfos.data.engine

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.util.Log
import com.welriro.wolfos.data.sound.ExteriorSpeaker
import com.welriro.wolfos.data.sound.SpeakerRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the engine sound: reads the [DriveFeed], runs [EngineModel] for
 * timing and throttle response, and feeds the audio route — sampled pack when
 * one is loaded, the procedural [EngineSynth] otherwise.
 *
 * Two streams: inside = car speakers, outside = the exterior speaker. Each
 * stream is opened or closed to follow the selected [route].
 */
class EngineAudio(private val feed: DriveFeed) {

    private companion object {
        private const val TAG = "EngineAudio"

        /** Attributes of the cabin stream. */
        private val INSIDE = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

        /** Block size — one write() per control update (5 ms at 48 kHz). */
        private const val BLOCK = 240
        private const val PUBLISH_EVERY = 7  // ≈ 28 Hz telemetry

        /** Linear gain ramp per block (a full fade takes 12 blocks) so
         *  voice swaps never click. */
        private const val FADE_STEP = 1f / 12f
        private const val FADE_FLOOR = 0.001f

        /** Gain of the exterior stream before soft clipping. */
        private const val OUTSIDE_GAIN = 3f
    }

    private val sampleRate = 48000

    private val model = EngineModel(EngineProfiles.DEFAULT)

    @Volatile
    private var synth = EngineSynth(sampleRate)
    private val pack = SoundPackVoice(sampleRate)
    private val input = DriveInput()

    /** Throttle floor applied on top of the drive feed. */
    @Volatile var revThrottle = 0f

    @Volatile var volume = 0.8f

    /** The driving mode ([EngineCharacter]). */
    @Volatile var character = EngineCharacter.SPORT

    /** The speaker the engine sounds on — followed by [Tracks.follow] on
     *  the audio thread. */
    @Volatile var route = SpeakerRoute.INSIDE

    /** A voice change takes effect only once the output has faded to the
     *  silence floor. */
    @Volatile private var pending: Voice? = null

    /**
     * Read and written only on the audio thread while it runs, or by setVoice() while no thread
     * exists.
     */
    private var current = Voice(EngineProfiles.DEFAULT, null, synth)

    private var usePack = false

    private val _telemetry = MutableStateFlow(EngineTelemetry())
    val telemetry: StateFlow<EngineTelemetry> = _telemetry.asStateFlow()

    @Volatile private var running = false

    val isRunning: Boolean get() = running

    /** Requests a blip; consumed once by the audio loop. */
    @Volatile private var blipWanted = false

    fun blip() { blipWanted = true }

    @Volatile private var thread: Thread? = null

    /**
     * Installs a sound voice. While the audio thread runs, the swap waits
     * until the output has faded out.
     */
    fun setVoice(profile: EngineProfile, recording: SoundPack?, calibration: Float) {
        // A fresh synth instead of pushing these into the live one: render()
        // can be mid-block on the audio thread.
        val synth = EngineSynth(sampleRate)
        synth.profile = profile
        synth.calibration = calibration
        val voice = Voice(profile, recording, synth)
        // Without a thread nothing renders, so the voice applies at once; otherwise the loop
        // applies it after fading out.
        if (thread == null) applyVoice(voice) else pending = voice
    }

    /**
     * Profile, pack and synth are swapped together so the model and the renderer never disagree.
     */
    private class Voice(
        val profile: EngineProfile,
        val pack: SoundPack?,
        val synth: EngineSynth
    )

    private fun applyVoice(voice: Voice) {
        current = voice
        model.profile = voice.profile
        synth = voice.synth
        pack.setPack(voice.pack)
        /**
         * Falls back to the synth when the voice has no pack or the pack failed to load.
         */
        usePack = voice.pack != null && pack.isLoaded
        _telemetry.value = _telemetry.value.copy(redlineRpm = voice.profile.redlineRpm)
    }

    /** Starts the engine sound thread unless it is already running. */
    @Synchronized
    fun start() {
        running = true
        // running is set before this check, so calling start() while the loop winds down makes the
        // finally block restart it.
        if (thread != null) return
        thread = Thread(::play, "EngineSound").apply { start() }
    }

    fun stop() { running = false }

    /**
     * One stream per speaker, opened and closed to follow the current route.
     */
    private inner class Tracks {
        private var inside: AudioTrack? = null
        private var outside: AudioTrack? = null
        private val loud = FloatArray(BLOCK * 2)

        /** Opens/closes the streams wanted by [route]; false if neither
         *  could be opened. */
        fun follow(route: SpeakerRoute): Boolean {
            // Any route other than INSIDE or OUTSIDE opens both streams. A stream that fails to
            // open stays null until the route changes again.
            inside = keep(inside, route != SpeakerRoute.OUTSIDE, INSIDE)
            outside = keep(outside, route != SpeakerRoute.INSIDE, ExteriorSpeaker.attributes)
            return inside != null || outside != null
        }

        fun write(block: FloatArray, size: Int) {
            val cabin = inside
            val span = outside
            if (cabin == null && span == null) {
                // No stream open: pace the loop instead of spinning.
                Thread.sleep(BLOCK * 1000L / sampleRate)
                return
            }
            cabin?.write(block, 0, size, AudioTrack.WRITE_BLOCKING)
            span?.let {
                // The exterior stream gets its own gain and soft clip.
                for (i in 0 until size) loud[i] = EngineSynth.softClip(block[i] * OUTSIDE_GAIN)
                it.write(loud, 0, size, AudioTrack.WRITE_BLOCKING)
            }
        }

        fun close() {
            inside = keep(inside, false, INSIDE)
            outside = keep(outside, false, INSIDE)
        }

        private fun keep(track: AudioTrack?, wanted: Boolean, attributes: AudioAttributes): AudioTrack? =
            when {
                wanted && track == null -> openTrack(attributes)?.also { it.play() }
                !wanted && track != null -> {
                    // stop() can throw on a track that never started; release() must still run.
                    runCatching { track.stop() }
                    track.release()
                    null
                }
                else -> track
            }
    }

    private fun play() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
        val tracks = Tracks()
        // Local copy, compared each block to detect route changes.
        var route = this.route
        if (!tracks.follow(route)) {
            Log.w(TAG, "no audio track for the engine sound")
            tracks.close()
            // Cleared under the same lock as start(), so a later start() spawns a new thread.
            synchronized(this) { running = false; thread = null }
            return
        }
        val block = FloatArray(BLOCK * 2)
        // 240 / 48000 = 0.005 s of model time per block.
        val dt = BLOCK.toFloat() / sampleRate
        model.start()
        var publishDivider = 0
        var silent = false
        var voiceGain = 1f
        // Starts at zero, so output fades in over 12 blocks (60 ms), and a voice set right after
        // start swaps at once.
        var blockGain = 0f
        var failed = false
        try {
            while (true) {
                // Reopen the streams when the route changes.
                this.route.let { if (it != route) { tracks.follow(it); route = it } }

                // Gate check first, so the fade-out actually gets rendered.
                if (!running && !silent) { model.stop(); silent = true }
                else if (running && silent) { model.start(); silent = false }

                // Swap at the silence floor; until then fade out.
                pending?.let {
                    if (blockGain <= FADE_FLOOR) {
                        applyVoice(it); pending = null; voiceGain = 1f
                    } else {
                        // From full gain the fade takes 12 blocks (60 ms) to reach the floor.
                        voiceGain = 0f
                    }
                }

                // Without fresh drive data, fall back to idle input.
                val fresh = feed.isFresh()
                // revThrottle still applies when the feed is stale.
                input.throttle = maxOf(
                    if (fresh) feed.throttle else 0f,
                    revThrottle
                )
                // NaN marks the speed as unknown.
                input.speedKmh = if (fresh) feed.speedKmh else Float.NaN
                input.selector = if (fresh) feed.selector else DriveSelector.UNKNOWN
                // Read once so model, synth and pack use the same mode for this block.
                val mode = character
                model.character = mode
                synth.character = mode
                pack.character = mode
                if (blipWanted) {
                    // Cleared before acting; a blip() arriving after this line is kept for the
                    // next block.
                    blipWanted = false
                    model.blip()
                }
                val frame = model.step(dt, input)

                val volume = volume
                if (usePack) pack.render(block, 0, BLOCK, frame, volume)
                else synth.render(block, 0, BLOCK, frame, volume)

                // Ramp the block gain toward the voice gain.
                val target = if (voiceGain > blockGain) minOf(voiceGain, blockGain + FADE_STEP)
                             else maxOf(voiceGain, blockGain - FADE_STEP)
                // Spread across the block's samples. Example: fading from 1 toward 0 moves 1/12
                // per block, 1/2880 per sample.
                val step = (target - blockGain) / BLOCK
                for (n in 0 until BLOCK) {
                    blockGain += step
                    // Interleaved stereo: left at n*2, right at n*2+1.
                    block[n * 2] *= blockGain
                    block[n * 2 + 1] *= blockGain
                }
                tracks.write(block, BLOCK * 2)

                // Starts at 0, so the first block publishes; then every 7 blocks (35 ms, about
                // 28.6 Hz).
                if (--publishDivider <= 0) {
                    publishDivider = PUBLISH_EVERY
                    publish(frame)
                }
                // Exits only once stopped and the model reports the engine off, so the shutdown
                // sound plays out.
                if (silent && !frame.running) break
                // Snaps to the exact target so float accumulation over 240 steps does not drift.
                blockGain = target
            }
        } catch (t: Throwable) {
            Log.w(TAG, "engine sound stopped", t)
            failed = true
        } finally {
            tracks.close()
            // Clears live values but keeps the redline for display.
            _telemetry.value = EngineTelemetry(redlineRpm = current.profile.redlineRpm)
            synchronized(this) {
                thread = null
                // A failure stops the engine sound; a normal exit restarts
                // if start() was called meanwhile.
                if (failed) running = false
                else if (running) start()
            }
        }
    }

    private fun publish(f: EngineFrame) {
        _telemetry.value = EngineTelemetry(
            running = f.running,
            rpm = f.rpm,
            redlineRpm = current.profile.redlineRpm,
            gear = f.gear,
            throttle = f.load,
            boost = f.boost,
            speedKmh = input.speedKmh,
            horsepower = (f.power * current.profile.horsepower).toInt(),
            cranking = f.starter > 0f
        )
    }

    /**
     * Opens a stereo float stream with the given attributes; null if it
     * cannot be initialized.
     */
    private fun openTrack(attributes: AudioAttributes): AudioTrack? = runCatching {
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
            .setSampleRate(sampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()
        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_FLOAT
        )
        // 240 frames * 2 channels * 4 bytes * 4 blocks = 7680 bytes, or twice the minimum if
        // larger.
        val builder = AudioTrack.Builder()
            .setAudioAttributes(attributes)
            .setAudioFormat(format)
            // At least four stereo float blocks.
            .setBufferSizeInBytes(maxOf(minBuffer * 2, BLOCK * 2 * 4 * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
        builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
        val track = builder.build()
        // A track that built but did not initialize counts as unavailable.
        if (track.state != AudioTrack.STATE_INITIALIZED) null else track
    }.getOrNull()
}
