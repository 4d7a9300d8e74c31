package com.welriro.wolfos.ui.root

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.privilege.WithoutTheCar
import com.welriro.wolfos.ui.components.LocalScreenActions
import com.welriro.wolfos.ui.components.ScreenActionsHost
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.HEAD_UNIT
import com.welriro.wolfos.ui.settings.SettingsViewModel
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast

/**
 * Behind the licence gate: the main scaffold composed directly (the gate itself stays closed), with
 * the view models the app's own factories build.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HEAD_UNIT)
class AppRootScaffoldTest : WithoutTheCar() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val host = ScreenActionsHost()
    private var opened = 0

    private fun scaffold(opensOn: String? = null): ComposeWindows {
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
        return ComposeWindows().also { it.settle() }
    }

    @Test fun opensOnTheNamedDestinationAndConsumesIt() {
        val screen = scaffold(opensOn = "ENGINE")
        assertEquals(1, opened)
        val shown = screen.waitFor { app.getString(R.string.engine_locked_title) in it }
        assertTrue("shown: $shown", app.getString(R.string.engine_locked_title) in shown)
    }

    @Test fun unknownDestinationIsConsumedAndTheFirstTabShows() {
        val screen = scaffold(opensOn = "HOME")
        assertEquals(1, opened)
        val shown = screen.waitFor(2_000) { false }
        assertTrue("shown: $shown", app.getString(R.string.tab_dashboard) in shown)
        assertFalse("shown: $shown", app.getString(R.string.engine_locked_title) in shown)
    }

    @Test fun switchingToTheEngineTabShowsItsLockedPage() {
        val screen = scaffold()
        // Engine and Sounds carry the lock badge while their add-ons are not licensed.
        val badges = screen.waitFor { it.count { t -> t == app.getString(R.string.feature_locked_cd) } == 2 }
        assertEquals("shown: $badges", 2, badges.count { it == app.getString(R.string.feature_locked_cd) })
        assertFalse(app.getString(R.string.engine_locked_title) in screen.texts())
        screen.click(app.getString(R.string.tab_engine))
        val engine = screen.waitFor { app.getString(R.string.engine_locked_title) in it }
        assertTrue("shown: $engine", app.getString(R.string.engine_locked_title) in engine)
        screen.click(app.getString(R.string.tab_sounds))
        val sounds = screen.waitFor { app.getString(R.string.sounds_locked_title) in it }
        assertTrue("shown: $sounds", app.getString(R.string.sounds_locked_title) in sounds)
        assertFalse(app.getString(R.string.engine_locked_title) in sounds)
    }

    @Test fun tappingTheConnectionPillTriesAgainAndSaysWhenItFails() {
        val screen = scaffold()
        val pill = listOf(R.string.connecting_badge, R.string.not_connected_badge).map { app.getString(it) }
        val shown = screen.waitFor { it.any { t -> t in pill } }
        screen.click(shown.first { it in pill })
        // Without the unit nothing connects within the 25 s the reconnect waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        screen.settle()
        assertEquals(app.getString(R.string.reactivate_failed), ShadowToast.getTextOfLatestToast())
    }

    @Test fun clearingThePassengerScreenWithoutTheShellSaysSo() {
        ShadowDisplayManager.addDisplay("w1280dp-h720dp", "Passenger screen")
        val screen = scaffold()
        val label = app.getString(R.string.stack_clear_other, app.getString(R.string.display_passenger))
        val end = System.currentTimeMillis() + 10_000
        while (host.globalActions.none { it.label == label } && System.currentTimeMillis() < end) screen.waitFor(200) { false }
        val clear = host.globalActions.firstOrNull { it.label == label }
            ?: error("no '$label' in ${host.globalActions.map { it.label }}")
        clear.onClick()
        val expected = app.getString(R.string.mirroring_clear_no_privilege)
        val stop = System.currentTimeMillis() + 15_000
        while (ShadowToast.getTextOfLatestToast() != expected && System.currentTimeMillis() < stop) screen.waitFor(200) { false }
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
    }
}
