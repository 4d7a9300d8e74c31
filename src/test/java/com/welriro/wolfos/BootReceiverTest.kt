package com.welriro.wolfos

import android.content.Intent
import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.data.ambient.WallpaperRestoreService
import com.welriro.wolfos.data.keeper.BootActions
import com.welriro.wolfos.data.settings.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Boot broadcasts as the car delivers them to the receiver the manifest names. */
@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val shadow get() = shadowOf(app)

    @Before fun fresh() = runBlocking<Unit> {
        app.settingsDataStore.edit { it.clear() }
        shadow.clearStartedServices()
        while (shadow.nextStartedActivity != null) Unit
    }

    private fun deliver(action: String) {
        val intent = Intent(action).setClassName(app.packageName, BootReceiver::class.java.name)
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun <T> waitFor(read: suspend () -> T?): T? = runBlocking {
        val end = System.currentTimeMillis() + 10_000
        var v = read()
        while (v == null && System.currentTimeMillis() < end) {
            Thread.sleep(20); v = read()
        }
        v
    }

    @Test fun aBootIsRecordedAndStartsTheRestoreAndTheLauncher() {
        val before = System.currentTimeMillis()
        deliver(Intent.ACTION_BOOT_COMPLETED)
        val at = waitFor { app.container.settingsRepository.bootRecord.first().lastBootAt }!!
        assertEquals(true, at >= before)
        assertEquals(Intent.ACTION_BOOT_COMPLETED, runBlocking { app.container.settingsRepository.bootRecord.first().lastBootAction })
        assertEquals(WallpaperRestoreService::class.java.name, shadow.nextStartedService.component!!.className)
        val started = shadow.nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun anUpdateRestoresWithoutOpeningTheLauncher() {
        deliver(Intent.ACTION_MY_PACKAGE_REPLACED)
        waitFor { app.container.settingsRepository.bootRecord.first().lastBootAt }
        assertEquals(WallpaperRestoreService::class.java.name, shadow.nextStartedService.component!!.className)
        assertNull(shadow.nextStartedActivity)
    }

    @Test fun theAutostartTestIsOnlyRecorded() {
        deliver(BootActions.ACTION_AUTOSTART_TEST)
        waitFor { app.container.settingsRepository.bootRecord.first().testReceivedAt }
        assertNull(runBlocking { app.container.settingsRepository.bootRecord.first().lastBootAt })
        assertNull(shadow.nextStartedService)
        assertNull(shadow.nextStartedActivity)
    }
}
