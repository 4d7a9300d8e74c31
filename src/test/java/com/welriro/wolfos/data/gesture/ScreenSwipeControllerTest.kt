package com.welriro.wolfos.data.gesture

import android.os.Looper
import androidx.datastore.preferences.core.edit
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.settings.settingsDataStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDisplayManager

/**
 * The screen swipe as the app runs it, against the car's stand-in: the sweep daemon's line for
 * the centre panel moves the app in front there to the passenger screen. It lies behind the
 * licence gate, so the controller is started here with a gate that is open for the test.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenSwipeControllerTest : OnTheCar() {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val container get() = app.container

    private fun log() = device.file("/data/local/tmp/device.log").readText()

    @Test fun aSweepMovesTheFrontAppToTheNeighbouringScreen() = runBlocking<Unit> {
        app.settingsDataStore.edit { it.clear() }
        // The centre screen is as wide as the centre panel, the passenger screen as the rear one.
        ShadowDisplayManager.changeDisplay(0, "w1920dp-h1080dp-mdpi")
        val passenger = ShadowDisplayManager.addDisplay("w1600dp-h720dp-mdpi", "passenger")
        assertTrue(container.privilege.connect())
        val settings = container.settingsRepository
        settings.setScreenSwipe(true)
        settings.setScreenSwipeFingers(3)

        // An app launched on the centre screen, and its task there in the car.
        val maps = CarApp("Maps", "com.example.maps", "com.example.maps.Main", null)
        val centre = container.displayRepository.currentDisplays().first { it.displayId == 0 }
        assertEquals(LaunchResult.Success, container.windowLauncher.launch(maps, centre, WindowMode.FULLSCREEN))
        device.file("/data/device/tasks").writeText("100 0 0 com.example.maps/com.example.maps.Main\n")

        val swipe = ScreenSwipeController(
            app, container.privilege, container.displayRepository, container.windowLauncher, settings,
            LicenseGate(settings, skipLicense = true),
        )
        val moved = CompletableDeferred<CarDisplay>()
        CoroutineScope(Dispatchers.IO).launch { swipe.moves.collect { moved.complete(it) } }
        swipe.start()
        // Both panels go to the daemon, each with a fifth of its width as the sweep length.
        waitForUnit("the sweep daemon") { "SweepDaemon 3 /dev/input/event2:383 /dev/input/event3:319" in log() }
        assertEquals(3, swipe.fingerCount)

        // The unit has been up for a while (a sweep within 1 s of boot reads as one on a mirror).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        device.file("/data/device/sweeps").writeText("SWEEP /dev/input/event2 RIGHT\n")
        assertEquals(passenger, withTimeout(30_000) { moved.await() }.displayId)
        assertTrue(log(), "am display move-stack 100 $passenger" in log())
        assertEquals("100 $passenger 0 com.example.maps/com.example.maps.Main", device.file("/data/device/tasks").readText().trim())
    }
}
