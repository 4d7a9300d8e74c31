package com.welriro.wolfos.data.sound

import com.welriro.wolfos.core.model.BuiltInSound
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.tanh

/**
 * Offline additive synth for [BuiltInSound]. It is mathematical synthesis, not sampled audio,
 * and uses no Android audio APIs.
 *
 * Each sound is a list of [Voice]s (harmonic oscillators with their own pitch curve and
 * envelope) summed, soft-saturated and peak-normalised to [PEAK].
 *
 * [render] outputs mono 16-bit PCM at [SAMPLE_RATE]; [wav] wraps it in a WAV container.
 */
object SoundSynth {

    /** Version of the synthesis recipes. */
    const val VERSION: Int = 1

    /** PCM sample rate every rendered sound is produced at. */
    const val SAMPLE_RATE: Int = 44_100

    /** Size of the WAV header written by [wav]. */
    private const val HEADER_BYTES = 44

    /** Level after normalisation, just under full scale. */
    private const val PEAK = 0.89

    /** Partials whose frequency would exceed this are left out of the sum for that sample. */
    private const val MAX_PARTIAL_HZ = 16_000.0

    /** Fade-in and fade-out time (seconds) of struck voices. */
    private const val STRIKE_ATTACK = 0.004

    /**
     * Output is peak-normalised per sound, so loudness is not comparable between sounds. For
     * example, a quiet recipe comes out as loud as a loud one.
     */
    fun render(sound: BuiltInSound): ShortArray = mix(voicesOf(sound))

    /** Wraps mono 16-bit [samples] in a little-endian PCM WAV file. */
    fun wav(samples: ShortArray): ByteArray {
        val dataBytes = samples.size * 2
        val stream = ByteArrayOutputStream(dataBytes + HEADER_BYTES)
        fun text(s: String) = stream.write(s.toByteArray(Charsets.US_ASCII))
        fun int32(v: Int) {
            stream.write(v and 0xff)
            stream.write(v shr 8 and 0xff)
            stream.write(v shr 16 and 0xff)
            stream.write(v shr 24 and 0xff)
        }
        fun int16(v: Int) {
            stream.write(v and 0xff)
            stream.write(v shr 8 and 0xff)
        }
        text("RIFF")
        // RIFF size counts everything after this field: the 36 header bytes that follow it plus
        // the sample data.
        int32(dataBytes + 36)
        text("WAVE")
        text("fmt ")
        int32(16)
        int16(1) // PCM
        int16(1) // mono
        int32(SAMPLE_RATE)
        // Byte rate is sample rate times block align, which is 2 bytes per mono 16-bit frame.
        int32(SAMPLE_RATE * 2) // byte rate
        int16(2) // block align
        int16(16) // bits per sample
        text("data")
        int32(dataBytes)
        // Masking with 0xff writes the low two bytes of the two's-complement value, so negative
        // samples keep their sign.
        for (s in samples) int16(s.toInt())
        return stream.toByteArray()
    }

    // ---- Note math -------------------------------------------------------------------------

    /** Equal-temperament frequency (Hz) of a note [semitones] above concert A (440 Hz). */
    private fun note(semitones: Int): Double = 440.0 * 2.0.pow(semitones / 12.0)

    // ---- Voice model -----------------------------------------------------------------------

    /** Partials 1..[count], amplitude 1/n^[rolloff]. */
    private fun harmonics(count: Int, rolloff: Double): List<Pair<Double, Double>> =
        (1..count).map { n -> n.toDouble() to 1.0 / n.toDouble().pow(rolloff) }

    /** Odd-only harmonic partials, amplitude 1/n. */
    private fun oddHarmonics(count: Int): List<Pair<Double, Double>> =
        (1..count).map { k -> (2 * k - 1).toDouble() to 1.0 / (2 * k - 1).toDouble() }

    /** A constant pitch. */
    private fun steady(freq: Double): (Double) -> Double = { freq }

    /** A pitch that starts at [from] × [freq] and slides up to [freq] over [seconds]. */
    private fun scooped(freq: Double, from: Double, seconds: Double): (Double) -> Double =
        { t -> freq * (from + (1 - from) * min(1.0, t / seconds)) }

    /** A pitch gliding linearly from [from] to [to] over [seconds]. */
    private fun glide(from: Double, to: Double, seconds: Double): (Double) -> Double =
        { t -> from + (to - from) * min(1.0, t / seconds) }

    /**
     * Held voices are shaped only by the overall level. Struck voices also decay each partial over
     * time.
     */
    private sealed interface Envelope {
        /** Sounds while held: fades in over [attack] and out over [release] (seconds). */
        data class Held(val attack: Double, val release: Double) : Envelope
        /** A struck tone: exponential [decay] (seconds); higher partials fade faster by [damping]. */
        data class Struck(val decay: Double, val damping: Double) : Envelope
    }

    private class Voice(
        val start: Double,
        val duration: Double,
        val partials: List<Pair<Double, Double>>,
        val envelope: Envelope,
        val gain: Double = 1.0,
        val pitch: (Double) -> Double,
    )

    /**
     * Held is clamped at 0 so a sample landing just past the duration cannot invert the signal.
     * For example, with Held(0.012, 0.04), the level at t = 0.006 is 0.5.
     */
    private fun level(v: Voice, t: Double): Double = when (val e = v.envelope) {
        is Envelope.Held -> minOf(1.0, t / e.attack, (v.duration - t) / e.release).coerceAtLeast(0.0)
        is Envelope.Struck -> minOf(1.0, t / STRIKE_ATTACK) * minOf(1.0, (v.duration - t) / STRIKE_ATTACK)
    }

    /**
     * Adds into [buffer] rather than overwriting it, so overlapping voices sum. Samples past the
     * buffer end are dropped.
     */
    private fun render(v: Voice, buffer: DoubleArray) {
        val start = (v.start * SAMPLE_RATE).roundToInt()
        val len = (v.duration * SAMPLE_RATE).roundToInt()
        // Dividing by the sum of partial amplitudes keeps a voice's peak at most [Voice.gain]. An
        // all-zero partial list falls back to 1 to avoid dividing by zero.
        val norm = (v.partials.sumOf { it.second }.takeIf { it > 0 } ?: 1.0)
        var phase = 0.0
        for (i in 0 until len) {
            val idx = start + i
            if (idx >= buffer.size) break
            val t = i.toDouble() / SAMPLE_RATE
            val hz = v.pitch(t)
            // Phase accumulates the instantaneous frequency, so gliding pitches stay continuous.
            // Computing hz * t directly would jump whenever hz changes.
            phase += 2 * PI * hz / SAMPLE_RATE
            // Struck envelopes damp higher partials harder.
            var sample = 0.0
            for ((n, part) in v.partials.withIndex()) {
                val (ratio, amp) = part
                // The limit is checked per sample, so a partial can drop in or out as the pitch
                // glides.
                if (hz * ratio > MAX_PARTIAL_HZ) continue
                val partialAmp = when (val e = v.envelope) {
                    is Envelope.Held -> amp
                    is Envelope.Struck -> amp * exp((1.0 + n * e.damping) * -t / e.decay)
                }
                sample += partialAmp * sin(ratio * phase)
            }
            buffer[idx] += sample / norm * v.gain * level(v, t)
        }
    }

    private fun mix(voices: List<Voice>): ShortArray {
        // [voices] must be non-empty, because maxOf throws on an empty list.
        val total = voices.maxOf { it.start + it.duration }
        // The extra frame leaves room for a sample at exactly [total].
        val frames = (total * SAMPLE_RATE).roundToInt() + 1
        val buffer = DoubleArray(frames)
        for (v in voices) render(v, buffer)
        for (i in 0 until frames) {
            // Saturation runs before normalisation, so the drive of 1.2 changes the timbre but not
            // the final level.
            buffer[i] = tanh(buffer[i] * 1.2) // gentle saturation
        }
        // An all-silent buffer gets a scale of [PEAK], so it stays all zeros.
        val peak = buffer.maxOf { abs(it) }.takeIf { it > 0 } ?: 1.0
        val scale = PEAK / peak
        // The largest sample becomes about 0.89 × 32767 ≈ 29162.
        return ShortArray(frames) { i -> (buffer[i] * scale * 32767.0).roundToInt().toShort() }
    }

    // ---- Recipes ---------------------------------------------------------------------------

    private fun voicesOf(sound: BuiltInSound): List<Voice> = when (sound) {
        // Two short blasts, each a two-note chord.
        BuiltInSound.CAR_HORN -> listOf(0.0 to 0.32, 0.44 to 0.7).flatMap { (start, duration) ->
            listOf(415.0, 520.0).map { hz ->
                Voice(start, duration, harmonics(14, 0.9), Envelope.Held(0.012, 0.04), pitch = { hz })
            }
        }

        // Each note starts at 93 % of its pitch and rises over 90 ms. For example, the 185 Hz note
        // starts at 172.05 Hz.
        BuiltInSound.TRUCK_HORN -> listOf(185.0, 233.1, 277.2).map {
            Voice(0.0, 1.8, harmonics(16, 0.85), Envelope.Held(0.05, 0.12), pitch = scooped(it, 0.93, 0.09))
        }

        BuiltInSound.TRAIN_HORN -> listOf(311.1, 370.0, 415.3, 493.9, 622.3).map {
            // 0.8 is the gain, passed positionally.
            Voice(0.0, 2.6, harmonics(10, 1.1), Envelope.Held(0.08, 0.3), 0.8, pitch = scooped(it, 0.96, 0.12))
        }

        BuiltInSound.SHIP_HORN -> listOf(98.0 to 1.0, 147.0 to 0.55).map { (freq, vol) ->
            // Slight 4.2 Hz vibrato.
            Voice(0.0, 3.2, harmonics(18, 0.95), Envelope.Held(0.25, 0.7), vol,
                  pitch = { t -> freq * (1.0 + sin(t * (2 * PI * 4.2)) * 0.004) })
        }

        // Two rising-then-falling sweeps.
        BuiltInSound.KLAXON -> listOf(0.0, 0.9).map { t0 ->
            Voice(t0, 0.72, oddHarmonics(9), Envelope.Held(0.02, 0.08),
                  pitch = { tl -> if (tl < 0.42) 260.0 + 420.0 * (tl / 0.42) else 680.0 - 240.0 * min(1.0, (tl - 0.42) / 0.2) })
        }

        BuiltInSound.LA_CUCARACHA -> melody(0.13, { start, duration, freq ->
            Voice(start, duration, harmonics(12, 0.9), Envelope.Held(0.01, 0.03), pitch = { freq })
        }, listOf(
            -2 to 1, -2 to 1, -2 to 1, 3 to 3, 7 to 3,
            -2 to 1, -2 to 1, -2 to 1, 3 to 3, 7 to 4,
            3 to 1, 3 to 1, 2 to 1, 2 to 1, 0 to 1, 0 to 1, -2 to 4,
        ))

        // Struck notes an octave up, each ringing half a second past its slot.
        BuiltInSound.ICE_CREAM -> melody(0.11, { start, duration, freq ->
            Voice(start, duration + 0.5, listOf(1.0 to 1.0, 2.0 to 0.35, 3.0 to 0.12, 4.0 to 0.06),
                  Envelope.Struck(0.38, 0.8), pitch = { freq })
        }, listOf(
            0 to 2, 3 to 4, 5 to 2, 7 to 3, 8 to 1,
            7 to 2, 5 to 4, 2 to 2, -2 to 3, 0 to 1,
            2 to 2, 3 to 4, 0 to 2, 0 to 3, -1 to 1,
            0 to 2, 2 to 4, -1 to 2, -5 to 6,
        ).map { (s, v) -> (s + 12) to v })

        // Two-note "ding-dong".
        BuiltInSound.DOOR_CHIME -> listOf(0.0 to note(7), 0.6 to note(3)).map { (t0, hz) ->
            Voice(t0, 1.8, listOf(1.0 to 1.0, 2.0 to 0.25, 3.0 to 0.1, 4.2 to 0.05),
                  Envelope.Struck(0.55, 1.2), pitch = { hz })
        }

        // The partial ratios are non-integer, which gives an inharmonic, bell-like spectrum. The
        // highest partial is 5.4 × 1760 = 9504 Hz, which stays under [MAX_PARTIAL_HZ].
        BuiltInSound.BELL -> listOf(0.0, 0.2, 0.4).map { t0 ->
            Voice(t0, 1.0, listOf(1.0 to 1.0, 1.48 to 0.6, 2.76 to 0.45, 5.4 to 0.2),
                  Envelope.Struck(0.22, 0.9), pitch = { 1760.0 })
        }

        // Rise, hold and fall, with a 5.5 Hz vibrato growing in after half a second.
        BuiltInSound.WOLF_HOWL -> listOf(Voice(0.0, 2.7, listOf(1.0 to 1.0, 2.0 to 0.28, 3.0 to 0.1),
            Envelope.Held(0.35, 0.6), pitch = { t ->
                (if (t < 0.75) 380.0 + 340.0 * smooth(t / 0.75)
                else if (t < 1.9) 720.0
                else 720.0 - 270.0 * smooth((t - 1.9) / 0.8)) *
                    (1.0 + sin(2 * PI * 5.5 * t) * 0.018 * min(1.0, max(0.0, t - 0.5)))
            }))

        // The pitch rises over the first 50 ms and then holds at 1320 Hz.
        BuiltInSound.BLIP -> listOf(Voice(0.0, 0.18, listOf(1.0 to 1.0, 2.0 to 0.2),
            Envelope.Struck(0.06, 0.5), pitch = glide(880.0, 1320.0, 0.05)))

        BuiltInSound.WHOOP -> listOf(Voice(0.0, 0.32, listOf(1.0 to 1.0, 2.0 to 0.3),
            Envelope.Held(0.02, 0.08), pitch = glide(380.0, 1400.0, 0.3)))
    }

    /**
     * Lays [notes] (semitones from A4, length in beats) end to end, each lasting [beat] seconds
     * per beat; [voice] gets the start, 88 % of the slot as duration, and the note frequency.
     */
    private fun melody(
        beat: Double,
        voice: (Double, Double, Double) -> Voice,
        notes: List<Pair<Int, Int>>,
    ): List<Voice> {
        var t = 0.0
        return notes.map { (semitones, beats) ->
            val length = beats * beat
            // Each note sounds for 88 % of its slot, leaving a gap before the next note. For
            // example, with a beat of 0.13, a 3-beat note gets a 0.39 s slot and sounds for 0.3432
            // s.
            val v = voice(t, 0.88 * length, note(semitones))
            t += length
            v
        }
    }

    /**
     * Smoothstep: 0 at 0 and 1 at 1, with zero slope at both ends; smooth(0.5) = 0.5. Inputs
     * outside 0..1 are clamped.
     */
    private fun smooth(x: Double): Double {
        val t = x.coerceIn(0.0, 1.0)
        return t * t * (3.0 - 2.0 * t)
    }
}
