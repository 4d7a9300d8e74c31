package com.welriro.wolfos.data.engine

import android.os.Looper
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.data.sound.SpeakerRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The engine sound's controller as the app builds it, on a car without the "engine-sound" add-on. */
@RunWith(RobolectricTestRunner::class)
class EngineSoundControllerTest {
    private val controller get() = (RuntimeEnvironment.getApplication() as AppLauncherApplication).container.engineSoundController

    private fun settle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test fun withoutTheAddOnTheEngineStaysOff() {
        val c = controller
        c.start()
        c.resume()
        settle()
        assertFalse(c.state.value.running)
        assertEquals(FeedStatus.OFF, c.feedStatus.value)
        assertFalse(c.telemetry.value.running)
    }

    @Test fun theChoicesAreKept() {
        val c = controller
        settle(500)
        c.selectProfile("mazda_rx7_fd")
        c.setCharacter(EngineCharacter.TRACK)
        c.setRoute(SpeakerRoute.BOTH)
        c.setVolume(1.3f)
        c.setAutoStart(true)
        settle(500)
        val state = c.state.value
        assertEquals("mazda_rx7_fd", state.profileId)
        assertEquals(EngineCharacter.TRACK, state.character)
        assertEquals(SpeakerRoute.BOTH, state.route)
        assertEquals(1f, state.volume, 0f)
        // An unknown car falls back to the default one.
        c.selectProfile("no_such_car")
        assertEquals(EngineProfiles.DEFAULT.id, c.state.value.profileId)
    }
}
