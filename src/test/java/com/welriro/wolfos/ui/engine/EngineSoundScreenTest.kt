package com.welriro.wolfos.ui.engine

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.data.engine.EngineCharacter
import com.welriro.wolfos.data.sound.SpeakerRoute
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The engine tab, composed directly (the tab itself opens only with the "engine-sound" add-on),
 * with the app's own view model and controller behind it.
 */
@RunWith(RobolectricTestRunner::class)
class EngineSoundScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as AppLauncherApplication

    private fun show(): ComposeWindows {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppLauncherTheme(darkTheme = true) { EngineSoundScreen(PaddingValues()) } }
        return ComposeWindows()
    }

    @Test fun pickACarACharacterAndTheSpeakers() {
        val screen = show()
        val shown = screen.waitFor { "Nissan GT-R" in it }
        assertTrue("shown: $shown", app.getString(R.string.engine_garage_count, 12) in shown)
        assertTrue("shown: $shown", "Bugatti Chiron" in shown)
        assertTrue("shown: $shown", app.getString(R.string.engine_rev_pad_off) in shown)

        screen.click("Mazda RX-7 FD")
        val rx7 = screen.waitFor { "Twin-rotor · 1.3 L 13B · ${app.getString(R.string.engine_aspiration_twin_turbo)} · " +
            app.getString(R.string.engine_hp, 276) in it }
        val controller = app.container.engineSoundController
        assertEquals("shown: $rx7", "mazda_rx7_fd", controller.state.value.profileId)

        screen.click(app.getString(R.string.engine_character_track))
        assertEquals(EngineCharacter.TRACK, controller.state.value.character)

        screen.click(app.getString(R.string.engine_route_outside))
        val outside = screen.waitFor { app.getString(R.string.engine_outside_pending) in it }
        assertEquals(SpeakerRoute.OUTSIDE, controller.state.value.route)
        assertTrue("shown: $outside", app.getString(R.string.engine_outside_pending) in outside)
    }

    @Test fun withoutTheAddOnTheStartButtonLeavesTheEngineOff() {
        val screen = show()
        screen.waitFor { app.getString(R.string.engine_button_start) in it }
        screen.click(app.getString(R.string.engine_button_start))
        val after = screen.waitFor(3_000) { false }
        assertTrue("shown: $after", app.getString(R.string.engine_button_start) in after)
        assertFalse(app.container.engineSoundController.state.value.running)
    }
}
