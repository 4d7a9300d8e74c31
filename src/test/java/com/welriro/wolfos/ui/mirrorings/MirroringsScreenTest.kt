package com.welriro.wolfos.ui.mirrorings

import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.TestCar
import com.welriro.wolfos.ui.home.TestCar.app
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Mirroring tab behind the licence gate, composed directly with the app's view model: it offers
 * the car's other screens, mirrors the chosen one and sends taps back over the unit's stand-in. The
 * mirror host needs a real unit, so here the feed says it can't capture.
 */
@RunWith(RobolectricTestRunner::class)
class MirroringsScreenTest : OnTheCar() {

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Test
    fun showsTheOtherScreensMirrorsAndTapsBack() {
        val (passenger, other) = TestCar.addScreens()
        assertTrue(runBlocking { app.container.privilege.connect() })
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var viewModel: MirroringsViewModel
        activity.setContent {
            viewModel = viewModel(factory = MirroringsViewModel.Factory)
            AppLauncherTheme(darkTheme = true) { MirroringsScreen(PaddingValues(), viewModel = viewModel) }
        }
        val screen = ComposeWindows()

        // The other screens are offered, not the one the launcher is on; the first one goes live.
        val shown = screen.waitFor { s(R.string.mirroring_live) in it }
        assertTrue(shown.toString(), s(R.string.display_passenger) in shown)
        assertTrue(shown.toString(), s(R.string.display_other, other) in shown)
        assertFalse(shown.toString(), s(R.string.display_center) in shown)
        assertEquals(passenger, viewModel.selectedDisplay.value?.displayId)

        // A tap on the mirror goes back to that screen (no touch stream here: replayed by the shell).
        viewModel.onTouch(MotionEvent.ACTION_DOWN, intArrayOf(0), floatArrayOf(300f), floatArrayOf(200f), 1L, 1L)
        viewModel.onTouch(MotionEvent.ACTION_UP, intArrayOf(0), floatArrayOf(301f), floatArrayOf(201f), 1L, 60L)
        val events = device.file("/data/device/input_events")
        assertTrue(screen.until(30_000) { events.exists() && "display=$passenger tap 301 201" in events.readText() })

        // Picking another screen moves the mirror there.
        screen.click(s(R.string.display_other, other))
        assertTrue(screen.until { viewModel.selectedDisplay.value?.displayId == other })

        // Without the mirror host the feed's surface can't be filled: the tab says so.
        viewModel.onSurfaceChanged(Surface(SurfaceTexture(0)), 1280, 720)
        val cannot = screen.waitFor(60_000) { s(R.string.mirroring_cannot_capture) in it }
        assertTrue(cannot.toString(), s(R.string.mirroring_cannot_capture) in cannot)
    }
}
