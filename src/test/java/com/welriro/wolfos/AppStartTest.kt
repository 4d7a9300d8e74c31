package com.welriro.wolfos

import android.content.Intent
import com.welriro.wolfos.di.DefaultAppContainer
import com.welriro.wolfos.ui.root.ScreenTree
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start without the car: Application from the manifest, then MainActivity up to the connection gate. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** These tests are about a unit that is not there: skip them while a device stand-in listens. */
    @Before fun noCar() {
        val listening = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 5555), 300) } }.isSuccess
        assumeFalse("a device stand-in is listening on 5555", listening)
    }

    @Test fun applicationFromTheManifestBuildsTheContainer() {
        assertTrue(app is AppLauncherApplication)
        assertTrue((app as AppLauncherApplication).container is DefaultAppContainer)
        assertTrue(app.isForegroundUser())
    }


    @Test fun destinationExtraWaitsBehindTheGates() {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val shown = ScreenTree(activity).waitFor { app.getString(R.string.gate_title) in it }
        assertTrue("shown: $shown", app.getString(R.string.gate_title) in shown)
        assertEquals("SETTINGS", activity.intent.getStringExtra(MainActivity.EXTRA_DESTINATION))
    }
}
