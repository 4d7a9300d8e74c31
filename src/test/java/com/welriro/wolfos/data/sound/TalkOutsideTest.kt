package com.welriro.wolfos.data.sound

import android.Manifest
import android.os.Looper
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.data.privilege.OnTheCar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Talking through the car's outside speaker with the app's own router: its switch runs
 * `BydAutoProbe outside on|off` on the car's stand-in (stubs/device), which keeps the speaker's
 * state; the microphone grant runs `pm grant` there.
 */
@RunWith(RobolectricTestRunner::class)
class TalkOutsideTest : OnTheCar() {

    private val app get() = RuntimeEnvironment.getApplication() as AppLauncherApplication

    private fun speakerState() = device.file("/data/device/byd").readLines().first { it.startsWith("OUTSIDE_SPEAKER_STATE=") }

    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    @Test fun talkingHoldsTheOutsideSpeakerAndLetsItGo() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val router = app.container.outsideSpeakerRouter
        val megaphone = Megaphone(app, router)
        var failure: TalkFailure? = null
        megaphone.start { failure = it }
        assertTrue(megaphone.talking.value)
        waitFor("the speaker on") { router.state.value == OutsideState.ON }
        assertEquals("OUTSIDE_SPEAKER_STATE=1", speakerState())

        megaphone.stop()
        assertFalse(megaphone.talking.value)
        waitFor("the speaker off") { router.state.value == OutsideState.OFF }
        assertEquals("OUTSIDE_SPEAKER_STATE=0", speakerState())
        assertEquals(null, failure)
    }

    @Test fun theMicrophoneIsGrantedThroughTheCarsShell() {
        val controller = app.container.soundsController
        assertFalse(controller.hasMicrophone())
        runBlocking { controller.grantMicrophone() }
        val grants = device.file("/data/device/permissions").readText()
        assertTrue(grants, "grant ${app.packageName} android.permission.RECORD_AUDIO" in grants)
    }
}
