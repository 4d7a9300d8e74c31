package com.welriro.wolfos.data.sound

import com.welriro.wolfos.core.model.BuiltInSound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** The built-in board sounds are rendered, peak-normalised, into mono 16-bit WAV files. */
@RunWith(RobolectricTestRunner::class)
class SoundSynthTest {
    @Test fun everyBuiltInRendersAnAudibleNormalisedSound() {
        for (sound in BuiltInSound.entries) {
            val pcm = SoundSynth.render(sound)
            val seconds = pcm.size.toFloat() / SoundSynth.SAMPLE_RATE
            assertTrue("$sound lasts $seconds s", seconds in 0.1f..30f)
            val peak = pcm.maxOf { abs(it.toInt()) }
            assertTrue("$sound peaks at $peak", peak in 20000..32767)
        }
    }

    @Test fun theWavHeaderDescribesTheSamples() {
        val pcm = ShortArray(441) { (it * 10).toShort() }
        val wav = SoundSynth.wav(pcm)
        assertEquals(44 + 882, wav.size)
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4))
        assertEquals(882 + 36, b.getInt(4))
        assertEquals("WAVE", String(wav, 8, 4))
        assertEquals(1, b.getShort(22).toInt())
        assertEquals(SoundSynth.SAMPLE_RATE, b.getInt(24))
        assertEquals(16, b.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4))
        assertEquals(882, b.getInt(40))
        assertEquals(10, b.getShort(46).toInt())
    }
}
