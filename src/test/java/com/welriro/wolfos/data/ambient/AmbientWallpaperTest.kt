package com.welriro.wolfos.data.ambient

import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.core.model.WallpaperTarget
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.settings.settingsDataStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDisplayManager

/**
 * The passenger and cluster wallpapers as the app runs them, against the car's stand-in: each
 * controller writes its daemon's config, starts the daemon, and clears the config once the
 * licence lapses. They lie behind the licence gate, so they are driven here with a gate that is
 * open for the test, then with the app's own closed one.
 */
@RunWith(RobolectricTestRunner::class)
class AmbientWallpaperTest : OnTheCar() {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val container get() = app.container
    private val settings get() = container.settingsRepository
    private val open get() = LicenseGate(settings, skipLicense = true)
    private val closed get() = LicenseGate(settings)

    private lateinit var picture: File

    @Before fun screensAndPicture() = runBlocking<Unit> {
        app.settingsDataStore.edit { it.clear() }
        assertTrue(container.privilege.connect())
        picture = File.createTempFile("wallpaper", ".jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
    }

    private fun configFor(displayId: Int) = WallpaperConfig(
        displayId, WallpaperTarget.HOME, picture.toURI().toString(), WallpaperKind.IMAGE, WallpaperScaleMode.COVER,
    )

    private fun file(name: String) = device.file("/data/local/tmp/wolfos/$name")

    private fun running(name: String) = container.privilege.exec("pidof $name")?.output?.isNotBlank() == true

    @Test fun thePassengerWallpaperRunsItsDaemonAndStopsWhenTheLicenceLapses() {
        val passenger = ShadowDisplayManager.addDisplay("w1600dp-h720dp-mdpi", "passenger")
        val wanted: suspend (Int, WallpaperTarget) -> WallpaperConfig? =
            { id, target -> if (id == passenger && target == WallpaperTarget.HOME) configFor(id) else null }

        PassengerAmbientController(app, container.privilege, settings, open, wanted).onWallpaperChanged()
        waitForUnit("the daemon up") { running("wolfos_wp") && "READY" in file("daemon.log").readText() }
        val hash = picture.toURI().toString().hashCode()
        assertEquals("image cover /data/local/tmp/wolfos/wallpaper.img $hash 100", file("config").readText())
        assertEquals(2048L, file("wallpaper.img").length())
        // Its touch panel is the one as wide as the screen.
        assertTrue(device.file("/data/local/tmp/device.log").readText().contains(
            "LayerWallpaperDaemon run $passenger 1000000 /dev/input/event3 /data/local/tmp/wolfos/config 12000"))

        PassengerAmbientController(app, container.privilege, settings, closed, wanted).onWallpaperChanged()
        waitForUnit("the config cleared and the daemon gone") { file("config").readText().isEmpty() && !running("wolfos_wp") }
    }

    @Test fun theClusterWallpaperRunsItsDaemonInHoldModeAndStopsWhenTheLicenceLapses() = runBlocking {
        val cluster = ShadowDisplayManager.addDisplay("w1920dp-h720dp-mdpi", "cluster")
        val wanted: suspend (Int, WallpaperTarget) -> WallpaperConfig? = { id, _ -> if (id == cluster) configFor(id) else null }
        settings.setClusterOpacity(80)

        assertTrue(DriverClusterController(app, container.privilege, settings, open, wanted).sync())
        waitForUnit("the daemon up") { running("wolfos_cluster") && "READY" in file("cluster.log").readText() }
        val hash = picture.toURI().toString().hashCode()
        assertEquals("image cover /data/local/tmp/wolfos/cluster.img $hash 80 0", file("cluster.cfg").readText())
        assertTrue(device.file("/data/local/tmp/device.log").readText().contains(
            "LayerWallpaperDaemon hold 3 1920 720 900000 /data/local/tmp/wolfos/cluster.cfg $cluster"))

        assertFalse(DriverClusterController(app, container.privilege, settings, closed, wanted).sync())
        waitForUnit("the config cleared and the daemon gone") { file("cluster.cfg").readText().isEmpty() && !running("wolfos_cluster") }
    }

    @Test fun holdAndScreenGates() {
        val hold = HoldGate(3)
        assertEquals(HoldGate.Decision.HIDE, hold.onRead(true))
        assertEquals(HoldGate.Decision.KEEP, hold.onRead(false))
        assertEquals(HoldGate.Decision.KEEP, hold.onRead(null))
        assertEquals(HoldGate.Decision.KEEP, hold.onRead(false))
        assertEquals(HoldGate.Decision.SHOW, hold.onRead(false))
        assertEquals(HoldGate.Decision.HIDE, hold.onRead(true))

        val screen = ScreenGate(3, 20_000, 0)
        assertEquals(ScreenGate.Decision.HIDE, screen.onRead(false, false, 19_999))
        assertEquals(ScreenGate.Decision.RELEASE, screen.onRead(false, false, 20_000))
        val seen = ScreenGate(3, 20_000, 0)
        assertEquals(ScreenGate.Decision.SHOW, seen.onRead(true, true, 1))
        assertEquals(ScreenGate.Decision.HIDE, seen.onRead(false, true, 2))
        assertEquals(ScreenGate.Decision.HIDE, seen.onRead(false, false, 3))
        assertEquals(ScreenGate.Decision.HIDE, seen.onRead(false, false, 4))
        assertEquals(ScreenGate.Decision.RELEASE, seen.onRead(false, false, 5))
        assertEquals(ScreenGate.Decision.KEEP, seen.onRead(null, false, 6))
    }
}
