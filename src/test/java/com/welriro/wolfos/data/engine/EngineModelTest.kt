package com.welriro.wolfos.data.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

/** The engine's steps: crank, idle, free revs against the limiter, and the spin-down. */
@RunWith(RobolectricTestRunner::class)
class EngineModelTest {
    private val profile = EngineProfiles.byId("ferrari_458")
    private val model = EngineModel(profile, Random(1))
    private val input = DriveInput().apply { selector = DriveSelector.PARK; speedKmh = 0f }

    /** Runs [seconds] of 5 ms steps and returns every frame's rpm, with the last frame. */
    private fun run(seconds: Float): Pair<List<Float>, EngineFrame> {
        val rpms = ArrayList<Float>()
        var frame = EngineFrame()
        repeat((seconds / 0.005f).toInt()) { frame = model.step(0.005f, input); rpms += frame.rpm }
        return rpms to frame
    }

    @Test fun itCranksCatchesAndSettlesToIdle() {
        model.start()
        val first = model.step(0.005f, input)
        assertTrue(first.running)
        assertTrue("the starter turns it", first.starter > 0f)
        val (_, settled) = run(30f)
        assertTrue(settled.running)
        assertEquals(profile.idleRpm, settled.rpm, profile.idleRpm * 0.1f)
    }

    @Test fun thePedalRevsItUpToTheLimiterButNotPast() {
        model.start()
        run(30f)
        input.throttle = 1f
        val (rpms, _) = run(4f)
        assertTrue("reaches the redline: ${rpms.max()}", rpms.max() > profile.redlineRpm * 0.95f)
        assertTrue("held at the limiter: ${rpms.max()}", rpms.max() <= profile.redlineRpm + 400f)
        input.throttle = 0f
        val (_, off) = run(4f)
        assertTrue("lifting falls back: ${off.rpm}", off.rpm < profile.idleRpm * 1.5f)
    }

    @Test fun stopSpinsItDownToOff() {
        model.start()
        run(5f)
        model.stop()
        val (_, last) = run(10f)
        assertFalse(last.running)
        assertEquals(0f, last.rpm, 0f)
        assertFalse(model.isRunning)
    }
}
