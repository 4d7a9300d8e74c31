package com.welriro.wolfos.data.launcher

import android.os.Looper
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.ClearOutcome
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.MoveOutcome
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.ui.home.TestCar
import com.welriro.wolfos.ui.home.TestCar.app
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager
import java.time.Duration

/**
 * The root's stack actions as the app's container builds them: clear another screen, and bring its
 * apps onto this one, against the unit's stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenStackJobsTest : OnTheCar() {

    private var other = 0
    private val container get() = app.container
    private fun tasks() = device.file("/data/device/tasks").readText()

    @Before
    fun car() {
        TestCar.installApps()
        other = TestCar.addScreens().second
        assertTrue(runBlocking { container.privilege.connect() })
        TestCar.seedUnitPackages("com.example.maps", "com.example.music")
        // Each test starts from a unit with nothing open.
        container.privilege.exec(": > /data/device/tasks")
        for (pkg in listOf("com.example.maps", "com.example.music")) {
            container.privilege.exec("pm install-existing --user 10 $pkg")
            container.privilege.exec("am start --user 10 -n '$pkg/$pkg.Main' --display $other")
        }
        assertTrue(tasks(), tasks().contains("$other 10 com.example.music/"))
    }

    private fun display(id: Int) = container.displayRepository.currentDisplays().single { it.displayId == id }

    @Test
    fun clearsAnotherScreen() {
        val outcome = runBlocking { container.screenCleaner.clear(display(other)) }
        assertEquals(ClearOutcome.Cleared(2), outcome)
        assertFalse(tasks(), tasks().lines().any { it.split(" ").getOrNull(1) == "$other" })
        // Apps left with no task anywhere are stopped for their user.
        val stopped = device.file("/data/device/force_stopped").readText()
        assertTrue(stopped, stopped.contains("com.example.maps user=10"))
        // Nothing left to clear.
        assertEquals(ClearOutcome.Empty, runBlocking { container.screenCleaner.clear(display(other)) })
    }

    @Test
    fun bringsAnotherScreensAppsHere() {
        val outcome = runBlocking { container.screenMover.bringHere(display(other), display(0)) }
        assertTrue("$outcome", outcome is MoveOutcome.Moved)
        assertEquals(setOf("Maps", "Music"), (outcome as MoveOutcome.Moved).apps.toSet())
        assertTrue(tasks(), tasks().contains("0 10 com.example.maps/"))
        assertTrue(tasks(), tasks().contains("0 10 com.example.music/"))
        // A screen can't take its own apps.
        assertEquals(MoveOutcome.Empty, runBlocking { container.screenMover.bringHere(display(0), display(0)) })
    }

    @Test
    fun aLaunchOntoAnotherScreenLeavesTheAppsOtherCopiesWhereTheyAre() {
        // A screen without a user of its own. Maps runs for user 10 on screen B, and for us here.
        val extra = ShadowDisplayManager.addDisplay("w1280dp-h720dp", "Screen C")
        container.privilege.exec("echo '900 0 0 com.example.maps/.Main' >> /data/device/tasks")
        val maps = CarApp("Maps", "com.example.maps", "com.example.maps.Main", null)
        val launched = container.windowLauncher.launch(maps, display(extra), WindowMode.FULLSCREEN)
        assertEquals(LaunchResult.Success, launched)
        // The launch's own task lands on the main screen: the follow-up moves it over.
        container.privilege.exec("echo '902 0 0 com.example.maps/.Main' >> /data/device/tasks")
        waitForUnit("the move") { "902 $extra 0 " in tasks() }
        assertTrue(tasks(), "900 0 0 " in tasks() && "$other 10 com.example.maps/" in tasks())
        // The follow-up ends once the app's clock passes its time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
    }

    @Test
    fun oneScreenJobAtATime() = runBlocking {
        val jobs = ScreenJobs()
        val hold = CompletableDeferred<Unit>()
        val first = async { jobs.run { hold.await(); "first" } }
        while (!jobs.running.value) kotlinx.coroutines.yield()
        assertNull("dropped while another runs", jobs.run { "second" })
        hold.complete(Unit)
        assertEquals("first", first.await())
        assertFalse(jobs.running.value)
        assertEquals("third", jobs.run { "third" })
    }
}
