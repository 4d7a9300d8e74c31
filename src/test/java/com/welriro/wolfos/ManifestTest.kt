package com.welriro.wolfos

import android.content.ComponentName
import android.content.Intent
import com.welriro.wolfos.data.ambient.PassengerAmbientService
import com.welriro.wolfos.data.ambient.WallpaperRestoreService
import com.welriro.wolfos.data.bubble.BubbleService
import com.welriro.wolfos.data.engine.EngineSoundService
import com.welriro.wolfos.data.keeper.BootActions
import com.welriro.wolfos.data.wallpaper.CarWallpaperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The manifest declares the components the code starts, and every resource R.java names resolves. */
@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = app.packageManager

    @Test
    fun componentsTheCodeStartsAreDeclared() {
        assertEquals(MainActivity::class.java.name, pm.getLaunchIntentForPackage(app.packageName)?.component?.className)
        listOf(
            Intent.ACTION_BOOT_COMPLETED, BootActions.ACTION_QUICKBOOT_POWERON, Intent.ACTION_MY_PACKAGE_REPLACED,
            BootActions.ACTION_AUTOSTART_TEST,
        ).forEach { action ->
            val receivers = pm.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0)
            assertEquals(action, listOf(BootReceiver::class.java.name), receivers.map { it.activityInfo.name })
        }
        // The keeper starts these two from the shell, so they must be exported.
        listOf(BubbleService::class.java, PassengerAmbientService::class.java).forEach {
            assertTrue(it.name, pm.getServiceInfo(ComponentName(app, it), 0).exported)
        }
        listOf(EngineSoundService::class.java, WallpaperRestoreService::class.java, CarWallpaperService::class.java)
            .forEach { pm.getServiceInfo(ComponentName(app, it), 0) }
        listOf(".openedfiles", ".mirror").forEach {
            assertTrue(it, pm.resolveContentProvider(app.packageName + it, 0) != null)
        }
    }

    @Test
    fun everyStringPluralAndArrayResolves() {
        val res = app.resources
        R.string::class.java.fields.forEach { assertTrue(it.name, res.getString(it.getInt(null)).isNotBlank()) }
        R.plurals::class.java.fields.forEach { assertTrue(it.name, res.getQuantityString(it.getInt(null), 2, 2).contains("2")) }
        R.array::class.java.fields.forEach { assertTrue(it.name, res.obtainTypedArray(it.getInt(null)).length() > 0) }
    }
}
