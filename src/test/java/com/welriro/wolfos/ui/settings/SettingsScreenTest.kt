package com.welriro.wolfos.ui.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.BootReceiver
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.data.keeper.BootActions
import com.welriro.wolfos.data.privilege.DeviceStandIn
import com.welriro.wolfos.data.settings.settingsDataStore
import com.welriro.wolfos.data.update.UpdateRepository
import com.welriro.wolfos.data.web.SiteStandIn
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Settings tab, composed directly (it lies behind the licence gate) with its view models
 * built from the app's container, as AppRoot's factories build them.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val container get() = app.container

    @Before fun emptyStore() = runBlocking<Unit> { app.settingsDataStore.edit { it.clear() } }

    // --- reading the screen ------------------------------------------------------------------

    private fun composeRoots(): List<ViewRootForTest> {
        // Dialogs live in windows of their own, so every root view is searched.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        fun find(v: View): ViewRootForTest? {
            if (v is ViewRootForTest) return v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))?.let { return it }
            return null
        }
        return views.toList().mapNotNull(::find)
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun nodes() = composeRoots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    private fun node(text: String) = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
    } ?: error("'$text' not shown in ${texts()}")

    /** The node itself, or the nearest one above it, that takes a click. */
    private fun clickable(text: String): SemanticsNode {
        var n: SemanticsNode? = node(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n ?: error("'$text' takes no click")
    }

    private fun click(text: String) {
        clickable(text).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun switchOf(text: String) = clickable(text).config.getOrNull(SemanticsProperties.ToggleableState)

    private fun selected(text: String) = node(text).config.getOrNull(SemanticsProperties.Selected) == true

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, seconds: Long = 15, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(25)
        }
        error("timed out waiting for $what; shown: ${texts()}")
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun updateViewModel(repository: UpdateRepository = UpdateRepository(baseUrl = site.base)) =
        UpdateViewModel(repository, container.libraryRepository, container.appActionsRepository, container.settingsRepository)

    /** Opens the screen in a fresh activity with fresh view models, as after a restart. */
    private fun open(
        update: UpdateViewModel = updateViewModel(),
        host: Class<out ComponentActivity> = ComponentActivity::class.java,
    ): ComponentActivity {
        val settings = SettingsViewModel(container.settingsRepository, container.keeperController)
        val activity = Robolectric.buildActivity(host).setup().get()
        activity.setContent {
            AppLauncherTheme(darkTheme = true) {
                SettingsScreen(PaddingValues(), viewModel = settings, updateViewModel = update)
            }
        }
        waitFor("the settings screen") { texts().contains(s(R.string.settings_keep_running)) }
        return activity
    }

    // --- jobs --------------------------------------------------------------------------------

    @Test fun eachSettingChangesTheStoreAndTheScreenAndComesBackAfterARestart() = runBlocking {
        val first = open()
        val keep = s(R.string.settings_keep_running)
        val wheel = s(R.string.settings_wheel_skip)
        waitFor("keep running on") { switchOf(keep) == ToggleableState.On }
        click(keep)
        click(wheel)
        click(s(R.string.theme_dark))
        val threeFingers = app.resources.getQuantityString(R.plurals.settings_screen_swipe_finger_count, 3, 3)
        click(threeFingers)
        // The icon-size slider takes its value as the drag ends.
        val slider = nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        slider.config[SemanticsActions.SetProgress].action!!.invoke(100f)
        idle()
        waitFor("the switches off") { switchOf(keep) == ToggleableState.Off && switchOf(wheel) == ToggleableState.Off }
        waitFor("dark and 3 fingers picked") { selected(s(R.string.theme_dark)) && selected(threeFingers) }
        waitFor("100 dp shown") { texts().contains(s(R.string.file_icon_size_dp, 100)) }

        val store = container.settingsRepository
        assertEquals(false, store.keepRunning.first())
        assertEquals(false, store.wheelSkip.first())
        assertEquals(ThemeMode.DARK, store.themeMode.first())
        assertEquals(3, store.screenSwipeFingers.first())
        assertEquals(FileIconSize(100), store.fileIconSize.first())

        first.finish()
        idle()
        open()
        waitFor("the stored choices shown again") {
            switchOf(keep) == ToggleableState.Off && switchOf(wheel) == ToggleableState.Off &&
                selected(s(R.string.theme_dark)) && selected(threeFingers) &&
                texts().contains(s(R.string.file_icon_size_dp, 100))
        }
    }

    @Test fun languagePickerSetsTheAppLocale() {
        // AppCompat applies per-app locales through its live activities, as MainActivity is one.
        open(host = AppCompatActivity::class.java)
        click(s(R.string.language_arabic))
        waitFor("arabic picked") { selected(s(R.string.language_arabic)) }
        assertEquals("ar", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        click(s(R.string.language_english))
        waitFor("english picked") { selected(s(R.string.language_english)) }
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test fun autostartTestRunsThroughTheCarAndMovesFromRunningToAVerdict() {
        val device = DeviceStandIn().start()
        try {
            open()
            assertTrue(texts().contains(s(R.string.settings_autostart_unknown)))
            click(s(R.string.settings_autostart_test))
            waitFor("the test running", 30) { texts().contains(s(R.string.settings_autostart_test_running)) }
            // The keeper's script asks the car to deliver the test broadcast to the receiver...
            waitFor("the script's broadcast", 30) {
                device.file("/data/local/tmp/device.log").readText().contains(BootActions.ACTION_AUTOSTART_TEST)
            }
            // ...which the car does; the receiver records it and the status becomes a verdict.
            app.sendBroadcast(
                Intent(BootActions.ACTION_AUTOSTART_TEST).setClassName(app.packageName, BootReceiver::class.java.name),
            )
            waitFor("the test verdict", 30) { texts().contains(s(R.string.settings_autostart_test_allowed)) }
        } finally {
            device.stop()
        }
    }

    @Test fun theGuideOpensWithItsChapters() {
        open()
        click(s(R.string.settings_guide_open))
        waitFor("the guide") { texts().contains(s(R.string.guide_title)) }
        for (title in listOf(R.string.guide_rail_title, R.string.guide_apps_title, R.string.guide_access_title)) {
            waitFor("chapter ${s(title)}") { texts().contains(s(title)) }
        }
    }

    @Test fun checkForUpdatesReportsTheNewerReleaseOfTheSite() {
        val update = updateViewModel()
        open(update)
        click(s(R.string.update_check))
        waitFor("the offer") { update.state.value is UpdateUiState.Available }
        val release = (update.state.value as UpdateUiState.Available).release
        waitFor("the offer shown") { texts().contains(s(R.string.update_available_title, release.versionName!!)) }
    }

    @Test fun checkForUpdatesSaysUpToDateWhenTheSiteHasNothingNewer() {
        open(updateViewModel(UpdateRepository(baseUrl = site.base, currentVersionCode = 9)))
        click(s(R.string.update_check))
        waitFor("up to date") { texts().contains(s(R.string.update_up_to_date)) }
    }

    companion object {
        private lateinit var site: SiteStandIn

        @BeforeClass @JvmStatic fun startSite() { site = SiteStandIn() }

        @AfterClass @JvmStatic fun stopSite() = site.close()
    }
}
