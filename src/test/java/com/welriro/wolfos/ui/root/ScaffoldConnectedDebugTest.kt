package com.welriro.wolfos.ui.root

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.components.LocalScreenActions
import com.welriro.wolfos.ui.components.ScreenActionsHost
import com.welriro.wolfos.ui.settings.SettingsViewModel
import com.welriro.wolfos.ui.theme.AppLauncherTheme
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
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

/**
 * Behind the licence gate: the main scaffold composed directly (the gate itself stays closed), with
 * the view models the app's own factories build.
 */
@RunWith(RobolectricTestRunner::class)
class ScaffoldConnectedDebugTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val host = ScreenActionsHost()
    private var opened = 0
    private var device: com.welriro.wolfos.data.privilege.DeviceStandIn? = null
    @org.junit.After fun stop() { device?.stop() }

    /** No unit here: the shell can't connect, as on a car whose debugging is off. */
    @Before fun noCar() {
        val listening = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 5555), 300) } }.isSuccess
        device = com.welriro.wolfos.data.privilege.DeviceStandIn().start()
    }

    private fun scaffold(opensOn: String? = null): ScreenTree {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val root: RootViewModel = viewModel(factory = RootViewModel.Factory)
            val settings: SettingsViewModel = viewModel(factory = SettingsViewModel.Factory)
            val verification: VerificationViewModel = viewModel(factory = VerificationViewModel.Factory)
            AppLauncherTheme(darkTheme = true) {
                CompositionLocalProvider(LocalScreenActions provides host) {
                    AppRootScaffold(
                        root, verification, opensOn, { opened++ }, host, settings, UiMode.PROFESSIONAL,
                        AppLanguage.ENGLISH, true, true, ClockFormat.HOUR_24, DateDisplayFormat.NUMERIC_DAY_FIRST,
                    )
                }
            }
        }
        return ScreenTree(activity).also { it.settle() }
    }

    @Test fun opensOnTheNamedDestinationAndConsumesIt() {
        val screen = scaffold(opensOn = "ENGINE")
        assertEquals(1, opened)
        repeat(20) { k -> val t = screen.waitFor(1000) { false }; println("DEBUG $k: $t") }
        val shown = screen.waitFor { app.getString(R.string.engine_locked_title) in it }
        assertTrue("shown: $shown", app.getString(R.string.engine_locked_title) in shown)
    }

}
