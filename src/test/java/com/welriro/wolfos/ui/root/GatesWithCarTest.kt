package com.welriro.wolfos.ui.root

import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.MainActivity
import com.welriro.wolfos.R
import com.welriro.wolfos.data.license.VinReader
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.web.SiteStandIn
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.HEAD_UNIT
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The app's start with the car's stand-in (stubs/device on 127.0.0.1:5555) and the site's stand-in
 * (stubs/site, through the `wolfos.site` setting): the connection gate opens, and the licence gate
 * shows the locked page for the unit's VIN, since the site refuses every car. Without the BYD
 * probe's VIN, the unit's system properties give it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HEAD_UNIT)
class GatesWithCarTest : OnTheCar() {
    private val app get() = RuntimeEnvironment.getApplication()

    companion object {
        private lateinit var site: SiteStandIn

        @BeforeClass @JvmStatic fun startSite() {
            site = SiteStandIn()
            System.setProperty("wolfos.site", site.base)
        }

        @AfterClass @JvmStatic fun stopSite() {
            site.close()
            System.clearProperty("wolfos.site")
        }
    }

    @Test fun withTheCarItConnectsAndTheLicenceGateStaysClosed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeWindows()
        val notActive = app.getString(R.string.verify_not_active)
        val shown = screen.waitFor(90_000) { notActive in it }
        assertTrue("shown: $shown", notActive in shown)
        assertTrue("shown: $shown", app.getString(R.string.verify_title) in shown)
        // The unit's own VIN, as its stand-in holds it.
        val vin = device.file("/data/device/byd_vin").readText().trim()
        assertTrue("shown: $shown", vin in shown)
        assertTrue("shown: $shown", app.getString(R.string.verify_qr_cd) in shown)
        assertTrue("shown: $shown", shown.any { it.startsWith(app.getString(R.string.verify_last_checked, "")) })
        assertFalse("shown: $shown", app.getString(R.string.gate_title) in shown)
        assertFalse("shown: $shown", app.getString(R.string.tab_dashboard) in shown)

        // A recheck asks the site again and the gate stays closed.
        screen.click(app.getString(R.string.verify_check_again))
        val again = screen.waitFor(30_000) { notActive in it && app.getString(R.string.verify_checking) !in it }
        assertTrue("shown: $again", notActive in again)
        assertFalse("shown: $again", app.getString(R.string.tab_dashboard) in again)
    }

    @Test fun withoutTheProbesVinTheUnitsPropertiesGiveIt() = runBlocking<Unit> {
        val probeVin = device.file("/data/device/byd_vin").readText()
        val props = device.file("/data/device/props").readText()
        try {
            device.file("/data/device/byd_vin").writeText("")
            device.file("/data/device/props").appendText("persist.sys.vin=LGXCE4CB8N0654321\n")
            val privilege = (app as AppLauncherApplication).container.privilege
            assertTrue(privilege.connect())
            val reading = VinReader(app, privilege).read()
            assertEquals(VinReader.Reading("LGXCE4CB8N0654321", "getprop persist.sys.vin"), reading)
        } finally {
            device.file("/data/device/byd_vin").writeText(probeVin)
            device.file("/data/device/props").writeText(props)
        }
    }
}
