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
import org.robolectric.annotation.Config

/** The app's start without the car: Application from the manifest, then MainActivity up to the connection gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = com.welriro.wolfos.ui.root.HEAD_UNIT)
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

    @Test fun withoutTheCarTheConnectionGateShowsAndRetries() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenTree(activity)
        val connecting = screen.waitFor { app.getString(R.string.gate_title) in it }
        assertTrue("shown: $connecting", app.getString(R.string.gate_title) in connecting)
        // The retries give up after a few attempts and offer a retry button.
        val given = screen.waitFor { app.getString(R.string.gate_button) in it }
        assertTrue("shown: $given", app.getString(R.string.gate_button) in given)
        screen.click(app.getString(R.string.gate_button))
        assertTrue(app.getString(R.string.gate_connecting) in screen.texts())
        // Nothing behind the gate is composed.
        assertFalse(app.getString(R.string.tab_dashboard) in screen.texts())
    }

    @Test fun destinationExtraWaitsBehindTheGates() {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val shown = ScreenTree(activity).waitFor { app.getString(R.string.gate_title) in it }
        assertTrue("shown: $shown", app.getString(R.string.gate_title) in shown)
        assertEquals("SETTINGS", activity.intent.getStringExtra(MainActivity.EXTRA_DESTINATION))
    }
}
