package com.welriro.wolfos.data.split

import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.ui.home.TestCar
import com.welriro.wolfos.ui.home.TestCar.app
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What the split screen asks of the unit, through the launcher the app's container builds: apps
 * placed on pane displays, kept there, popped out and closed, and the resizable setting changed
 * and put back.
 */
@RunWith(RobolectricTestRunner::class)
class SplitLauncherTest : OnTheCar() {

    private val maps = CarApp("Maps", "com.example.maps", "com.example.maps.Main", null)
    private val music = CarApp("Music", "com.example.music", "com.example.music.Main", null)
    private val launcher get() = app.container.splitLauncher
    private fun tasks() = device.file("/data/device/tasks").readText()
    private fun resizable() = device.file("/data/device/settings_global").takeIf { it.exists() }?.readText().orEmpty()

    @Before
    fun unit() {
        assertTrue(runBlocking { app.container.privilege.connect() })
        TestCar.seedUnitPackages("com.example.maps", "com.example.music")
    }

    @Test
    fun resizingIsAllowedThenPutBackAsFound() = runBlocking {
        launcher.allowResizing()
        assertTrue(resizable(), "force_resizable_activities=1" in resizable())
        launcher.restoreGlobals()
        // It was unset before, so it is deleted, and nothing is left to restore on the next start.
        assertFalse(resizable(), "force_resizable_activities" in resizable())
        assertEquals(null, app.container.settingsRepository.resizableOriginal.first())
    }

    @Test
    fun placesMovesPopsOutAndCloses() = runBlocking {
        assertEquals(SplitLauncher.Placement.STARTED, launcher.place(maps, 1, 960, 720, alongsideItself = false))
        assertTrue(tasks(), tasks().contains(" 1 0 com.example.maps/com.example.maps.Main"))

        // Already running elsewhere: its task is moved onto the pane, not started twice.
        assertEquals(SplitLauncher.Placement.MOVED_LIVE, launcher.place(maps, 2, 960, 720, alongsideItself = false))
        assertEquals(1, tasks().lines().count { "com.example.maps/" in it })
        val task = launcher.taskOn("com.example.maps", 2)
        assertNotNull(task)

        assertTrue(launcher.popOut(task!!))
        assertTrue(tasks(), tasks().contains("$task 0 0 com.example.maps/"))

        launcher.closeApps(listOf("com.example.maps"), setOf(0))
        assertFalse(tasks(), tasks().contains("com.example.maps/"))
        assertTrue(device.file("/data/device/force_stopped").readText().contains("com.example.maps"))

        // An app the unit doesn't have can't be placed.
        assertEquals(
            SplitLauncher.Placement.FAILED,
            launcher.place(CarApp("X", "com.example.none", "com.example.none.Main", null), 1, 960, 720, false),
        )
    }

    @Test
    fun pinningBringsAnEscapedAppBack() = runBlocking {
        app.container.privilege.exec("am start -n 'com.example.music/com.example.music.Main' --display 0")
        var sweeps = 0
        launcher.pin(
            targets = { if (sweeps++ < 2) listOf(SplitLauncher.PinTarget(7, "com.example.music", 1, 960, 720)) else emptyList() },
            policies = mutableMapOf(),
            onRefused = {},
        )
        assertTrue(tasks(), tasks().lines().any { it.split(" ").let { f -> f[1] == "1" && f[3].startsWith("com.example.music/") } })
    }
}
