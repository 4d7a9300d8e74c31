package com.welriro.wolfos

import android.content.Intent
import com.welriro.wolfos.data.privilege.WithoutTheCar
import com.welriro.wolfos.di.DefaultAppContainer
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.HEAD_UNIT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app's start without the car: Application from the manifest, then MainActivity up to the connection gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HEAD_UNIT)
class AppStartTest : WithoutTheCar() {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun applicationFromTheManifestBuildsTheContainer() {
        assertTrue(app is AppLauncherApplication)
        assertTrue((app as AppLauncherApplication).container is DefaultAppContainer)
        assertTrue(app.isForegroundUser())
    }

    @Test fun withoutTheCarTheConnectionGateShowsAndRetries() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = ComposeWindows()
        val connecting = screen.waitFor { app.getString(R.string.gate_title) in it }
        assertTrue("shown: $connecting", app.getString(R.string.gate_title) in connecting)
        // The retries give up after a few attempts and offer a retry button.
        val given = screen.waitFor { app.getString(R.string.gate_button) in it }
        assertTrue("shown: $given", app.getString(R.string.gate_button) in given)
        screen.click(app.getString(R.string.gate_button))
        val retried = screen.waitFor { app.getString(R.string.gate_connecting) in it }
        assertTrue("shown: $retried", app.getString(R.string.gate_connecting) in retried)
        // Nothing behind the gate is composed.
        assertFalse(app.getString(R.string.tab_dashboard) in screen.texts())
    }

    @Test fun destinationExtraWaitsBehindTheGates() {
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "SETTINGS")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val shown = ComposeWindows().waitFor { app.getString(R.string.gate_title) in it }
        assertTrue("shown: $shown", app.getString(R.string.gate_title) in shown)
        assertEquals("SETTINGS", activity.intent.getStringExtra(MainActivity.EXTRA_DESTINATION))
    }
}
