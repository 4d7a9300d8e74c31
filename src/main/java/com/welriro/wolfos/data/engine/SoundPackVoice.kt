package com.welriro.wolfos.data.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plays a [SoundPack] continuously. Each loop's playhead advances by
 * rpm * loopSampleRate / sampleRate / loopRpm per output frame, so a loop plays back at its own
 * pitch at the rpm it was recorded at.
 *
 * On-load and off-load loops are two separate sets, balanced equal-power by load. Within each
 * set the two loops bracketing the current rpm are crossfaded equal-power.
 *
 * At the wrap, the tail of each loop is faded into its start so the seam does not click.
 */
class SoundPackVoice(private val sampleRate: Int) {
    private var onLoops: List<PackLoop> = emptyList()
    private var offLoops: List<PackLoop> = emptyList()

    /** on block first, both sorted by rpm, for the index arithmetic in bracket(). */
    private var all: List<PackLoop> = emptyList()
    /**
     * False after setPack(null) or after a pack with no loops. In that state render writes
     * silence.
     */
    val isLoaded: Boolean get() = all.isNotEmpty()

    fun setPack(pack: SoundPack?) {
        val loops = pack?.loops ?: emptyList()
        onLoops = loops.filter { it.onLoad }.sortedBy { it.rpm }
        offLoops = loops.filter { !it.onLoad }.sortedBy { it.rpm }
        // The on block comes before the off block. The base offsets passed to bracket() rely on
        // this order.
        all = onLoops + offLoops
        // A new pack is new sample data — playheads into the old buffers mean nothing.
        position = DoubleArray(all.size)
        gainNow = FloatArray(all.size)
        gainNext = FloatArray(all.size)
    }

    /** Output level and muffling of the voice. */
    var character = EngineCharacter.SPORT

    private var position = DoubleArray(0)
    private var gainNow = FloatArray(0)
    private var gainNext = FloatArray(0)
    private var muffled = 0f
    private var lastRpm = 0f

    private var mix = FloatArray(0)

    /** Renders [frames] stereo frames into out[offset*2 ..). */
    fun render(out: FloatArray, offset: Int, frames: Int, frame: EngineFrame, volume: Float) {
        if (all.isEmpty()) {
            out.fill(0f, offset * 2, (offset + frames) * 2)
            return
        }
        // The mix buffer only ever grows and is reused across blocks.
        if (mix.size < frames) mix = FloatArray(frames)
        // Cleared every block, so only the bracketing loops (at most two per set) are given gain.
        gainNext.fill(0f)

        val rpm = frame.rpm
        // Loads from 0.05 to 0.35 map onto 0..1 through a smoothstep. For example, load 0.2 gives
        // 0.5.
        val onLoad = ((frame.load - 0.05f) / 0.3f).coerceIn(0f, 1f).smooth()

        // Equal-power between the two sets; with only one set, it is scaled by load instead.
        val onWeight: Float
        val offWeight: Float
        when {
            // A lone set never drops below 0.55 of full level.
            offLoops.isEmpty() -> { onWeight = 0.55f + 0.45f * onLoad; offWeight = 0f }
            onLoops.isEmpty() -> { onWeight = 0f; offWeight = 0.55f + 0.45f * (1f - onLoad) }
            else -> {
                // on² + off² = 1 keeps the power constant. At onLoad 0.5, each set gets 0.707.
                onWeight = sqrt(onLoad)
                offWeight = sqrt(1f - onLoad)
            }
        }
        // Silent unless the engine is running; ducked while fuel is cut.
        val masterGain = (if (frame.running && rpm > 0f) 1f else 0f) *
            volume * (if (frame.fuelCut) FUEL_CUT_DUCK else 1f)

        // Resolve both sets before summing — the index math is per-set.
        bracket(onLoops, 0, rpm, onWeight * masterGain)
        bracket(offLoops, onLoops.size, rpm, offWeight * masterGain)

        mix.fill(0f, 0, frames)
        // Rpm and gain ramp per sample across the block so steps don't click.
        val rpmStep = (rpm - lastRpm) / frames
        for (i in all.indices) {
            val gFrom = gainNow[i]
            val gTo = gainNext[i]
            // Loops that are silent at both ends are skipped. Their playheads hold still until
            // they are used again.
            if (gFrom == 0f && gTo == 0f) continue
            val loop = all[i]
            val pcm = loop.pcm
            val len = pcm.size
            // Length of the tail faded into the start at the wrap.
            val overlap = minOf(MAX_LOOP_FADE, len / 8)
            val span = len - overlap.toDouble()
            // Playhead advance per rpm: the loop's rate against the output rate, over its recorded rpm.
            val inc = loop.sampleRate.toDouble() / this.sampleRate / loop.rpm
            var pos = position[i]
            var rpmNow = lastRpm
            val gStep = (gTo - gFrom) / frames
            var g = gFrom
            for (j in 0 until frames) {
                rpmNow += rpmStep; g += gStep
                val s = sampleAt(pcm, pos, len, overlap)
                // Rpm is floored at 1 so the playhead always moves forward.
                pos += inc * rpmNow.coerceAtLeast(1f)
                // The wrap lands at overlap, because the tail has already blended into the start.
                // One subtraction is enough only while each frame advances by less than span.
                if (pos >= len) pos -= span
                mix[j] += s * g * loop.gain
            }
            position[i] = pos
        }

        // Per-character output level and one-pole lowpass coefficient.
        val gain: Float
        val alpha: Float
        when (character) {
            EngineCharacter.STREET -> { gain = 0.55f; alpha = STREET_MUFFLE }
            EngineCharacter.SPORT -> { gain = 1.0f; alpha = 1f }
            EngineCharacter.TRACK -> { gain = 1.25f; alpha = 1f }
        }
        for (j in 0 until frames) {
            // An alpha of 1 passes mix straight through. The filter state carries across blocks.
            muffled += (mix[j] - muffled) * alpha
            val s = EngineSynth.softClip(muffled * gain)
            out[(offset + j) * 2] = s
            out[(offset + j) * 2 + 1] = s
        }
        // The next block ramps from this block's final gains.
        System.arraycopy(gainNext, 0, gainNow, 0, gainNow.size)
        lastRpm = rpm
    }

    /** Fills gainNext for [loops], whose slots are [base, base+loops.size) in [all]. */
    private fun bracket(loops: List<PackLoop>, base: Int, rpm: Float, level: Float) {
        if (loops.isEmpty() || level <= 0f) return
        var hi = loops.indexOfFirst { it.rpm >= rpm }
        when {
            hi == 0 -> gainNext[base] = level
            hi < 0 -> gainNext[base + loops.size - 1] = level
            else -> {
                val lo = loops[hi - 1]
                val up = loops[hi]
                // lo.rpm < rpm <= up.rpm here, so the divisor is never zero. Loops at 2000 and
                // 4000 rpm with rpm 3000 give f = 0.5, and each gets 0.707 × level.
                val f = ((rpm - lo.rpm) / (up.rpm - lo.rpm)).coerceIn(0f, 1f)
                gainNext[base + hi - 1] = cos(f * HALF_PI).toFloat() * level
                gainNext[base + hi] = sin(f * HALF_PI).toFloat() * level
            }
        }
    }

    companion object {

        /** Level while fuel is cut. */
        private const val FUEL_CUT_DUCK = 0.35f

        /** Gain that brings the RMS of [pcm] to [TARGET_RMS], limited to 0.1..12. */
        fun normalise(pcm: ShortArray): Float {
            if (pcm.isEmpty()) return 1f
            var sum = 0.0
            for (s in pcm) { val v = s * SHORT_SCALE; sum += v * v }
            val rms = sqrt(sum / pcm.size).toFloat()
            // Near-silent loops keep a gain of 1. An RMS of 0.05 gives a gain of 4.
            return if (rms > 1e-5f) (TARGET_RMS / rms).coerceIn(0.1f, 12f) else 1f
        }

        /**
         * Linearly interpolated sample at [pos], with the last [overlap] samples crossfaded into
         * the start of the loop.
         */
        private fun sampleAt(pcm: ShortArray, pos: Double, len: Int, overlap: Int): Float {
            val i = pos.toInt().coerceIn(0, len - 1)
            val frac = (pos - i).toFloat()
            val a = pcm[i] * SHORT_SCALE
            // The last sample interpolates toward the first sample.
            val b = pcm[if (i + 1 >= len) 0 else i + 1] * SHORT_SCALE
            var s = a + (b - a) * frac
            // into runs through the tail. As t rises from 0 to 1, pcm[into] from the loop's start
            // takes over.
            val into = i - (len - overlap)
            if (overlap > 0 && into >= 0) {
                val t = into.toFloat() / overlap
                s = s * (1f - t) + pcm[into.coerceIn(0, len - 1)] * SHORT_SCALE * t
            }
            return s
        }

        private const val SHORT_SCALE = 1f / 32768f

        const val TARGET_RMS = 0.2f

        /** Output level for STREET. */
        private const val STREET_LEVEL = 0.55f

        /** Lowpass coefficient for STREET. */
        private const val STREET_MUFFLE = 0.18f

        private const val TRACK_LEVEL = 1.25f

        /** Longest wrap crossfade, in samples. */
        private const val MAX_LOOP_FADE = 2048

        private const val HALF_PI = (PI / 2.0).toFloat()

        /**
         * Smoothstep: 0 and 1 stay fixed and 0.5 maps to 0.5, while 0.25 maps to about 0.16.
         */
        private fun Float.smooth(): Float = this * this * (3f - 2f * this)
    }
}
