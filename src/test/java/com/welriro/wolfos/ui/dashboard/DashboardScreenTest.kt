package com.welriro.wolfos.ui.dashboard

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AcState
import com.welriro.wolfos.core.model.CarMetricLevel
import com.welriro.wolfos.core.model.Gear
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.core.model.HotspotState
import com.welriro.wolfos.core.model.RoamingState
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Dashboard tab, composed directly (it lies behind the licence gate) with its view model built
 * from the app's container as AppRoot's factory builds it, against the car's stand-in: the
 * readings, the switches and the restart all go through the unit's probe answers.
 */
@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest : OnTheCar() {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val container get() = app.container

    /** Every window is read: dialogs live in windows of their own. */
    private val screen = ComposeWindows()

    private fun texts() = screen.all()
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun waitFor(what: String, seconds: Long = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(25)
        }
        error("timed out waiting for $what; shown: ${texts()}")
    }

    private fun signal(name: String, value: Int) {
        val f = device.file("/data/device/byd")
        f.writeText(f.readLines().filterNot { it.startsWith("$name=") }.plus("$name=$value").joinToString("\n", postfix = "\n"))
    }

    private fun state(file: String, key: String) =
        device.file("/data/device/$file").readLines().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')

    private fun open(): DashboardViewModel {
        assertTrue("connects to the car", runBlocking { container.privilege.connect() })
        val model = DashboardViewModel(
            container.carStatusRepository,
            container.hotspotController,
            container.roamingController,
            container.climateController,
            container.restartController,
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppLauncherTheme(darkTheme = true) { DashboardScreen(PaddingValues(), model = model) } }
        return model
    }

    @Test fun theDashboardShowsTheCarsReadingsWithTheirLevels() {
        signal("AC_TEMP_OUT", -5)
        signal("STATISTIC_FUEL_PERCENTAGE", 8)
        val model = open()
        waitFor("the readings") { texts().containsAll(listOf("72", "12345", "-5", "8")) }
        val shown = texts()
        assertTrue(shown.contains(s(R.string.dash_metric_fuel).uppercase()))
        // Gear D from GEARBOX_AUTO_MODE_TYPE=4, and the tank at 8 % is critical.
        val status = model.uiState.value.status
        assertEquals(Gear.DRIVE, status.gear)
        val fuel = status.vehicleReadings.first { it.metric == VehicleMetric.FUEL_LEVEL }
        assertEquals(CarMetricLevel.CRITICAL, fuel.level)
        assertEquals(listOf(72.0), model.uiState.value.speedHistory.distinct())

        // A new value in the car reaches the screen.
        signal("STATISTIC_SPEED_SIG_VDIS", 88)
        waitFor("the new speed") { "88" in texts() }
    }

    @Test fun theSwitchesChangeTheCar() {
        val model = open()
        waitFor("the A/C read") { model.acStatus.value.state != AcState.UNKNOWN }
        model.setAcEnabled(false)
        waitFor("the A/C off in the car") { state("byd", "AC_POWER_STATE") == "0" && model.acStatus.value.state == AcState.OFF }
        model.setHotspotEnabled(true)
        waitFor("the hotspot on") { state("hotspot", "state") == "ON" && model.hotspotStatus.value.state == HotspotState.ON }
        assertEquals("My Car", model.hotspotStatus.value.ssid)
        model.setRoamingEnabled(true)
        waitFor("roaming on") { state("roaming", "state") == "ON" && model.roamingStatus.value.state == RoamingState.ON }
    }

    @Test fun restartAsksCountsDownAndReportsTheOutcome() {
        // The view model alone: the dialog's progress bar never settles under the test's clock.
        assertTrue("connects to the car", runBlocking { container.privilege.connect() })
        val model = DashboardViewModel(
            container.carStatusRepository, container.hotspotController, container.roamingController,
            container.climateController, container.restartController,
        )
        assertTrue(container.restartController.available)
        model.askRestart()
        assertEquals(DashboardViewModel.RESTART_COUNTDOWN, model.restart.value.secondsLeft)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(3, model.restart.value.secondsLeft)
        waitFor("the restart started") { model.restart.value.restarting && state("byd_power", "restarted") != null }
        assertEquals(null, model.restart.value.failureRes)

        // A unit that exposes no restart refuses, and the dialog says so.
        device.file("/data/device/byd_power").writeText("restart=refused\n")
        model.cancelRestart()
        model.askRestart()
        model.confirmRestart()
        waitFor("the refusal") { model.restart.value.failureRes == R.string.dash_restart_refused }
        assertEquals(false, model.restart.value.restarting)
    }
}
