package com.welriro.wolfos.data.engine

import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.data.privilege.OnTheCar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The engine driven by the car: the drive feed runs `BydAutoProbe drive` on the car's stand-in
 * (stubs/device, pedal, speed and selector from its state file), and the engine follows it.
 * The controller's own start waits behind the "engine-sound" add-on, so this starts the engine
 * one level below it, as the controller does once the add-on is held.
 */
@RunWith(RobolectricTestRunner::class)
class EngineDriveTest : OnTheCar() {

    /** Sets one of the car's signals in the stand-in's state, as the car would report it. */
    private fun signal(name: String, value: Int) {
        val state = device.file("/data/device/byd")
        val lines = state.readLines().filterNot { it.startsWith("$name=") } + "$name=$value"
        state.writeText(lines.joinToString("\n", postfix = "\n"))
    }

    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test fun theEngineFollowsThePedalFromTheCarAndStops() {
        signal("SPEED_ACCELERATOR_S", 0)
        signal("GEARBOX_AUTO_MODE_TYPE", 1)
        val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
        val privilege = app.container.privilege
        assertTrue(runBlocking { privilege.connect() })
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val feed = DriveFeed(privilege, app.applicationInfo.sourceDir)
        feed.start(scope)
        waitFor("a live feed") { feed.status.value == FeedStatus.LIVE }
        assertEquals(DriveSelector.PARK, feed.selector)
        assertEquals(72f, feed.speedKmh, 0f)

        val profile = EngineProfiles.byId("ford_mustang_gt")
        val audio = EngineAudio(feed)
        audio.setVoice(profile, null, EngineSynth.calibrate(profile))
        audio.start()
        waitFor("the engine at idle") {
            audio.telemetry.value.running && audio.telemetry.value.rpm in profile.idleRpm * 0.8f..profile.idleRpm * 1.3f
        }

        // The rev pad lifts the revs while the car's pedal rests, and lets them fall back.
        audio.revThrottle = 0.6f
        waitFor("the pad's revs") { audio.telemetry.value.rpm > profile.idleRpm * 2 }
        audio.revThrottle = 0f
        waitFor("the idle again") { audio.telemetry.value.rpm < profile.idleRpm * 1.3f }

        // The driver floors it: the probe reports the pedal and the revs climb.
        signal("SPEED_ACCELERATOR_S", 90)
        waitFor("the pedal") { feed.throttle > 0.8f }
        waitFor("the revs") { audio.telemetry.value.rpm > profile.idleRpm * 4 }
        assertTrue(audio.telemetry.value.throttle > 0.5f)

        audio.stop()
        feed.stop()
        assertFalse(audio.isRunning)
        // It spins down, then the sound thread ends.
        waitFor("the engine off") { !audio.telemetry.value.running }
        assertEquals(FeedStatus.OFF, feed.status.value)
        scope.cancel()
    }
}
