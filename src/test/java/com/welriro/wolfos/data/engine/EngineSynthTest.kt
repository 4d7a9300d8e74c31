package com.welriro.wolfos.data.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.sqrt

/** The procedural engine voice, rendered offline as the audio thread renders it: 240-frame stereo blocks. */
@RunWith(RobolectricTestRunner::class)
class EngineSynthTest {

    private fun voice(id: String, character: EngineCharacter = EngineCharacter.SPORT): EngineSynth {
        val profile = EngineProfiles.byId(id)
        return EngineSynth(48000).apply {
            this.profile = profile
            calibration = EngineSynth.calibrate(profile)
            this.character = character
        }
    }

    /** One second of interleaved stereo at a steady [rpm] and [load]. */
    private fun render(synth: EngineSynth, rpm: Float, load: Float, running: Boolean = true): FloatArray {
        val frame = EngineFrame().apply { this.running = running; gear = 2; this.rpm = rpm; this.load = load }
        val out = FloatArray(200 * 480)
        val block = FloatArray(480)
        repeat(200) { synth.render(block, 0, 240, frame, 0.8f); block.copyInto(out, it * 480) }
        return out
    }

    private fun rms(s: FloatArray) = sqrt(s.sumOf { it.toDouble() * it } / s.size)
    private fun crossings(s: FloatArray) = (2 until s.size step 2).count { (s[it] > 0f) != (s[it - 2] > 0f) }
    private fun side(s: FloatArray) = FloatArray(s.size / 2) { s[it * 2] - s[it * 2 + 1] }

    @Test fun rendersBoundedStereoThatFollowsRpm() {
        val synth = voice("ferrari_458")
        val profile = synth.profile
        val idle = render(synth, profile.idleRpm, 0.1f)
        val high = render(synth, profile.redlineRpm * 0.8f, 0.8f)
        for (s in listOf(idle, high)) {
            assertTrue("bounded", s.all { it in -1f..1f && !it.isNaN() })
            assertTrue("audible: ${rms(s)}", rms(s) > 0.03)
        }
        // The pitch climbs with the revs.
        assertTrue("${crossings(idle)} -> ${crossings(high)}", crossings(high) > 2 * crossings(idle))
        // Two banks, two sides of tips: left and right differ.
        assertTrue(rms(side(high)) > 0.01)
    }

    @Test fun everyCarOfTheGarageBuildsAndSounds() {
        assertEquals(12, EngineProfiles.ALL.map { it.id }.distinct().size)
        for (profile in EngineProfiles.ALL) {
            val s = render(voice(profile.id), profile.redlineRpm * 0.5f, 0.5f)
            assertTrue("${profile.id}: ${rms(s)}", rms(s) > 0.03 && s.all { it in -1f..1f })
        }
    }

    @Test fun calibrationBringsTheCarsToOneLevel() {
        val levels = listOf("nissan_gtr", "lamborghini_aventador", "mazda_rx7_fd", "f1_v10_2004").map { id ->
            val synth = voice(id)
            rms(render(synth, synth.profile.redlineRpm * 0.6f, 0.7f))
        }
        assertTrue("$levels", levels.max() < 3 * levels.min())
    }

    @Test fun aStoppedEngineFallsSilent() {
        val synth = voice("ford_mustang_gt")
        render(synth, 3000f, 0.6f)
        val off = render(synth, 0f, 0f, running = false)
        assertTrue("${rms(off.copyOfRange(off.size / 2, off.size))}", rms(off.copyOfRange(off.size / 2, off.size)) < 1e-3)
    }

    @Test fun streetIsQuieterThanTrack() {
        val street = voice("porsche_911_gt3", EngineCharacter.STREET)
        val track = voice("porsche_911_gt3", EngineCharacter.TRACK)
        assertTrue(rms(render(street, 5000f, 0.7f)) < rms(render(track, 5000f, 0.7f)))
    }
}
