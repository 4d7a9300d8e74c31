package com.welriro.wolfos.ui.mirrorings

import android.graphics.SurfaceTexture
import android.media.MediaFormat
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
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.internal.DisplayConfig
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec

/**
 * The Mirroring tab behind the licence gate, composed directly with the app's view model: it offers
 * the car's other screens, mirrors the chosen one and sends taps back over the unit's stand-in. The
 * mirror host needs a real unit, so here a screen with a physical id streams over H.264 (the
 * unit's screenrecord into the decoder), and one without says it can't capture.
 */
@RunWith(RobolectricTestRunner::class)
class MirroringsScreenTest : OnTheCar() {

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Gives a screen a physical id, as a real display has (the unit's: display_physical_ids). */
    private fun setPhysicalId(displayId: Int, physicalId: Long) {
        ShadowDisplayManager::class.java
            .getDeclaredMethod("changeDisplay", Int::class.javaPrimitiveType, Consumer::class.java)
            .apply { isAccessible = true }
            .invoke(null, displayId, Consumer<DisplayConfig> { it.uniqueId = "local:$physicalId" })
    }

    /** Each input the AVC decoder is handed, as bytes. */
    private fun decoderInputs(): List<ByteArray> {
        val inputs = CopyOnWriteArrayList<ByteArray>()
        ShadowMediaCodec.addDecoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(4 shl 20, 16) { input, _ ->
                inputs += ByteArray(input.remaining()).also { input.get(it) }
            },
        )
        return inputs
    }

    /** The type of an Annex-B unit (after its start code of 3 or 4 bytes). */
    private fun nalType(unit: ByteArray): Int? {
        val header = if (unit.getOrNull(2) == 1.toByte()) 3 else 4
        return unit.getOrNull(header)?.toInt()?.and(0x1f)
    }

    private fun unitRuns(name: String) =
        name in app.container.privilege.exec("ps")?.output.orEmpty()

    @Test
    fun showsTheOtherScreensMirrorsAndTapsBack() {
        val (passenger, other) = TestCar.addScreens()
        setPhysicalId(passenger, PASSENGER_PHYSICAL_ID)
        val decoded = decoderInputs()
        assertTrue(runBlocking { app.container.privilege.connect() })
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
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

        // Without the mirror host the screen streams over H.264: the unit's screenrecord of it, at
        // its size, whose parameter sets and then whole pictures reach the decoder.
        viewModel.onSurfaceChanged(Surface(SurfaceTexture(0)), 1280, 720)
        assertTrue(screen.until(60_000) { decoded.any { nalType(it) == 5 } })
        assertEquals(7, nalType(decoded.first()))
        assertTrue(decoded.first { nalType(it) == 5 }.size > 1920 * 720 * 3 / 2)
        assertTrue(screen.texts().toString(), s(R.string.mirroring_live) in screen.texts())
        val log = device.file("/data/local/tmp/device.log")
        assertTrue("--display-id $PASSENGER_PHYSICAL_ID --size 1920x720" in log.readText())

        // Leaving the tab ends it on the unit too.
        controller.pause().stop()
        assertTrue(screen.until(30_000) { "pkill -f screenrecord" in log.readText() })
        assertTrue(screen.until(30_000) { !unitRuns("screenrecord") })
        controller.start().resume()

        // Picking another screen moves the mirror there.
        screen.click(s(R.string.display_other, other))
        assertTrue(screen.until { viewModel.selectedDisplay.value?.displayId == other })

        // Without a physical id there is nothing to record either: the tab says so.
        viewModel.onSurfaceChanged(Surface(SurfaceTexture(0)), 1280, 720)
        val cannot = screen.waitFor(60_000) { s(R.string.mirroring_cannot_capture) in it }
        assertTrue(cannot.toString(), s(R.string.mirroring_cannot_capture) in cannot)
    }

    private companion object {
        const val PASSENGER_PHYSICAL_ID = 4619827259835644673L
    }
}
