package com.welriro.wolfos.ui.sounds

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.data.sound.SpeakerRoute
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The Sounds tab, composed directly (the tab itself opens only with the "sounds" add-on), with the
 * app's own view model and controller behind it.
 */
@RunWith(RobolectricTestRunner::class)
class SoundsScreenTest {
    private val app get() = RuntimeEnvironment.getApplication() as AppLauncherApplication

    private fun show(): ComposeWindows {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppLauncherTheme(darkTheme = true) { SoundsScreen(PaddingValues()) } }
        return ComposeWindows()
    }

    @Test fun theBoardTheTalkPadAndTheSpeakerStatus() {
        val screen = show()
        val shown = screen.waitFor { app.getString(R.string.sound_car_horn) in it }
        for (label in listOf(R.string.sound_wolf_howl, R.string.sounds_add, R.string.sounds_talk_title,
            R.string.sounds_outside_title, R.string.sounds_outside_off, R.string.sounds_play_on_hint_outside)) {
            assertTrue("${app.getString(label)} in $shown", app.getString(label) in shown)
        }

        // The route is kept, and the hint follows it.
        screen.click(app.getString(R.string.engine_route_inside))
        val inside = screen.waitFor { app.getString(R.string.sounds_play_on_hint_inside) in it }
        assertTrue("shown: $inside", app.getString(R.string.sounds_play_on_hint_inside) in inside)
        assertEquals(SpeakerRoute.INSIDE, runBlocking { app.container.soundsController.route.first() })

        // Without the add-on a tap plays nothing.
        screen.click(app.getString(R.string.sound_car_horn))
        screen.waitFor(2_000) { false }
        assertTrue(app.container.soundsController.playing.value.isEmpty())
    }
}
