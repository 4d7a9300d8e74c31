package com.welriro.wolfos.data.keeper

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.settings.settingsDataStore
import com.welriro.wolfos.di.DefaultAppContainer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The keeper as the app runs it, against the car's stand-in. It lies behind the licence gate, so
 * it is started here with a gate that is open for the test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeeperControllerTest : OnTheCar() {
    // A plain Application: the app's own keeper, behind the closed licence, would stop the daemon.
    private val app = RuntimeEnvironment.getApplication()
    private val container = DefaultAppContainer(app)
    private val settings get() = container.settingsRepository

    private fun log() = device.file("/data/local/tmp/device.log").readText()

    private fun waitFor(what: String, seconds: Long = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            // The keeper works off the main thread; the unit's clock is left where the test set it.
            shadowOf(Looper.getMainLooper()).idle()
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(25)
        }
        error("timed out waiting for $what")
    }

    private fun keeper() = KeeperController(
        app, container.privilege, settings, container.passengerAmbientController,
        LicenseGate(settings, skipLicense = true),
    )

    @Test fun theKeeperLaunchesItsDaemonOnceAndItStaysUp() = runBlocking {
        app.settingsDataStore.edit { it.clear() }
        settings.setBubble(true)
        settings.setUiMode(UiMode.PROFESSIONAL)
        assertTrue(container.privilege.connect())
        // Launches wait 30 s from the unit's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        keeper().start()
        waitFor("the daemon launched") { "--nice-name=wolfos_keeper" in log() }
        val apk = app.applicationInfo.sourceDir
        waitFor("the daemon up") {
            container.privilege.exec(KeeperScripts.liveness(apk))?.output?.contains("up") == true
        }
        // Its first try brings the app's bubble service back through the car.
        waitFor("the service started by the daemon", 20) {
            device.file("/data/device/intents").let { it.exists() && ".data.bubble.BubbleService" in it.readText() }
        }
        // Another reason to look again finds it up and launches nothing more.
        settings.setPassengerAmbient(false)
        Thread.sleep(2_000)
        assertEquals(1, log().lines().count { Regex("""^\d+ app_process .*--nice-name=wolfos_keeper""").containsMatchIn(it) })

        // Turning the bubble off leaves nothing for the keeper: it is stopped.
        settings.setBubble(false)
        waitFor("the daemon stopped") { container.privilege.exec("pidof wolfos_keeper")?.output?.isBlank() == true }
    }

    @Test fun aNewAdbdAfterABootReadsAsStartedWithTheCar() = runBlocking {
        app.settingsDataStore.edit { it.clear() }
        assertTrue(container.privilege.connect())
        waitFor("adbd up") { container.privilege.exec("pidof adbd")?.output?.trim()?.isNotEmpty() == true }
        settings.recordConnect(1, 1_000L, null)
        settings.recordBoot("android.intent.action.BOOT_COMPLETED", 2_000L)
        keeper().onConnected()
        waitFor("the verdict") { runBlocking { settings.bootRecord.first().verdict } != null }
        assertEquals(AutostartVerdict.STARTED_WITH_CAR.name, settings.bootRecord.first().verdict)
        val pid = container.privilege.exec("pidof adbd")!!.output.trim().split(' ').first().toInt()
        assertEquals(pid, settings.bootRecord.first().lastAdbdPid)
    }

    @Test fun autostartVerdictRules() {
        assertEquals(AutostartVerdict.UNKNOWN, AutostartStatus.evaluate(null, 5, 2, 1))
        assertEquals(AutostartVerdict.UNKNOWN, AutostartStatus.evaluate(5, 5, 2, 1))
        assertEquals(AutostartVerdict.DID_NOT_START, AutostartStatus.evaluate(4, 5, null, 1))
        assertEquals(AutostartVerdict.STARTED_WITH_CAR, AutostartStatus.evaluate(4, 5, 2, 1))
        assertEquals(AutostartVerdict.DID_NOT_START, AutostartStatus.evaluate(4, 5, 1, 1))
        assertEquals(AutostartTest.NONE, AutostartStatus.testOutcome(null, 5, 10))
        assertEquals(AutostartTest.ALLOWED, AutostartStatus.testOutcome(100, 100, 30_000))
        assertEquals(AutostartTest.RUNNING, AutostartStatus.testOutcome(100, null, 19_000))
        assertEquals(AutostartTest.BLOCKED, AutostartStatus.testOutcome(100, 50, 20_100))
    }

    @Test fun restartBackOffDoublesToItsCeilingAndResetsAfterALongLife() {
        val policy = RestartPolicy(3_000, 120_000, 60_000)
        assertTrue(policy.shouldRestart(false, 0))
        val waits = (1..8).map { policy.attempted(0); policy.currentDelayMs() }
        assertEquals(listOf(3_000L, 6_000L, 12_000L, 24_000L, 48_000L, 96_000L, 120_000L, 120_000L), waits)
        policy.attempted(1_000)
        assertFalse(policy.shouldRestart(false, 120_999))
        assertTrue(policy.shouldRestart(false, 121_000))
        // Alive for a minute: the next loss starts from the first delay again.
        assertFalse(policy.shouldRestart(true, 200_000))
        assertFalse(policy.shouldRestart(true, 260_000))
        policy.attempted(300_000)
        assertEquals(3_000L, policy.currentDelayMs())
    }
}
