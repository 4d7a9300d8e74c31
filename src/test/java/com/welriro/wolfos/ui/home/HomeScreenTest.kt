package com.welriro.wolfos.ui.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.ui.home.TestCar.app
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The Apps tab behind the licence gate: HomeScreen composed directly with the view model the app's
 * factory builds, on a car with three screens, talking to the unit's stand-in (stubs/device).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = HEAD_UNIT)
class HomeScreenTest : OnTheCar() {

    private var passenger = 0
    private var other = 0
    private lateinit var activity: ComponentActivity
    private lateinit var viewModel: HomeViewModel
    private val screen = ComposeWindows()

    @Before
    fun car() {
        TestCar.installApps()
        TestCar.addScreens().let { (a, b) -> passenger = a; other = b }
        assertTrue("connects to the unit", runBlocking { app.container.privilege.connect() })
        TestCar.seedUnitPackages("com.example.maps", "com.example.music")
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            viewModel = viewModel(factory = HomeViewModel.Factory)
            AppLauncherTheme(darkTheme = true) { HomeScreen(PaddingValues(), viewModel = viewModel) }
        }
        screen.waitFor { "Maps" in it && "Music" in it && s(R.string.no_other_screens) !in it && s(R.string.loading_screens) !in it }
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun unitFile(path: String) = device.file(path)

    /** The next activity the app starts (launches run off the main thread). */
    private fun started(): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var next: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        screen.until { shadowOf(app).nextStartedActivityForResult?.also { next = it } != null }
        assertNotNull("an activity is started", next)
        return next!!
    }

    /** Waits for the quick menu to finish closing after one of its actions. */
    private fun menuClosed() =
        assertTrue(screen.until { s(R.string.app_menu_open_on).uppercase() !in screen.texts() })

    /** Holds [label]'s tile and lets its quick menu open: a menu takes taps once it is revealed. */
    private fun openMenu(label: String) {
        screen.longClick(label)
        repeat(10) { screen.settle() }
    }

    /** Runs [action] from [label]'s quick menu, confirms its [title] dialog and waits for [done]. */
    private fun confirmFromMenu(label: String, action: Int, title: Int, done: Int) {
        openMenu(label)
        screen.click(s(action))
        menuClosed()
        assertTrue(s(title, label) in screen.texts())
        screen.click(s(R.string.confirm))
        assertTrue(screen.until { toast() == s(done, label) })
    }

    @Test
    fun listsAppsWithSearchAndFilter() {
        val shown = screen.texts()
        assertTrue(shown.toString(), "Settings" in shown)
        screen.type("mus")
        screen.waitFor { "Maps" !in it }
        assertTrue("Music" in screen.texts())
        assertFalse("Maps" in screen.texts())

        screen.type("")
        screen.click(s(R.string.filter_system))
        val system = screen.waitFor { "Maps" !in it }
        assertTrue(system.toString(), "Settings" in system)
        assertFalse("Music" in system)
    }

    @Test
    fun launchesOnAChosenScreenFullscreenAndWindowed() {
        // The main screen is chosen first: a tap opens the app there, fullscreen.
        screen.click("Maps")
        val first = started()
        assertEquals("com.example.maps", first.intent.component?.packageName)
        assertEquals(0, first.options.getInt("android.activity.launchDisplayId", -1))
        screen.until { toast()?.contains("Maps") == true }

        screen.click(s(R.string.display_passenger))
        screen.click(s(R.string.action_windowed))
        screen.click("Music")
        val second = started()
        assertEquals("com.example.music", second.intent.component?.packageName)
        assertEquals(passenger, second.options.getInt("android.activity.launchDisplayId", -1))
        assertNotNull("windowed launches get bounds", second.options.getParcelable<android.graphics.Rect>("android:activity.launchBounds"))
        // Tracked once the launch returns.
        assertTrue(screen.until { viewModel.openWindows.value.any { it.app.packageName == "com.example.music" } })
        val window = viewModel.openWindows.value.single { it.app.packageName == "com.example.music" }
        assertEquals(WindowMode.WINDOWED, window.mode)
        assertEquals(passenger, window.displayId)
    }

    @Test
    fun openWindowsPanelBringsToFrontAndCloses() {
        // Another user's screen: the app is installed for that user and started by the unit.
        screen.click(s(R.string.display_other, other))
        screen.click("Maps")
        val listed = screen.waitFor { s(R.string.open_apps_close, "Maps") in it }
        assertTrue(listed.toString(), s(R.string.open_apps_close, "Maps") in listed)
        assertTrue(unitFile("/data/device/tasks").readText().contains("$other 10 com.example.maps/"))

        // A tap on the panel's row (the last "Maps" on screen) brings it to the front: started again.
        val started = unitFile("/data/local/tmp/device.log").readText().lines().count { "am start --user 10" in it }
        screen.click("Maps")
        screen.until { unitFile("/data/local/tmp/device.log").readText().lines().count { "am start --user 10" in it } > started }

        screen.click(s(R.string.open_apps_close, "Maps"))
        screen.until { unitFile("/data/device/force_stopped").takeIf { it.exists() }?.readText()?.contains("com.example.maps") == true }
        // A poll that read the unit before the force-stop may list it once more; the next one drops it.
        assertTrue(screen.until { viewModel.openWindows.value.none { it.app.packageName == "com.example.maps" } })
    }

    @Test
    fun quickMenuActionsWithConfirm() {
        openMenu("Maps")
        screen.click(s(R.string.action_export_apk))
        menuClosed()
        assertTrue(screen.until { unitFile("/sdcard/Download").listFiles()?.any { it.name.endsWith(".apk") } == true })
        assertTrue(screen.until { toast()?.contains("Downloads") == true })

        openMenu("Maps")
        screen.click(s(R.string.action_app_settings))
        menuClosed()
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        confirmFromMenu("Maps", R.string.action_clear_data, R.string.confirm_clear_title,
            R.string.clear_data_done)
        confirmFromMenu("Music", R.string.action_delete, R.string.confirm_delete_title,
            R.string.uninstall_done)
        assertFalse(unitFile("/data/device/packages").readText().contains("com.example.music 0 "))
    }

    /** A small real APK of [pkg], built with aapt as the build makes the app's own resources. */
    private fun tinyApk(pkg: String): File {
        val dir = Files.createTempDirectory("tinyapk").toFile()
        val manifest = File(dir, "AndroidManifest.xml")
        val android = "http://schemas.android.com/apk/res/android"
        manifest.writeText(
            """<manifest xmlns:android="$android" package="$pkg">""" +
                """<application android:label="Tiny Tool"/></manifest>""",
        )
        val apk = File(dir, "tiny.apk")
        val framework = "/usr/share/android-framework-res/framework-res.apk"
        val aapt = ProcessBuilder(
            "aapt", "package", "-M", manifest.path, "-I", framework, "-F", apk.path,
        )
        assertEquals(0, aapt.inheritIO().start().waitFor())
        return apk
    }

    @Test
    fun installsAnApkOntoAScreenAndDeletesIt() {
        screen.click(s(R.string.action_install_app))
        // One target per user that can take it: the main screen here.
        screen.click(s(R.string.display_center) + " · " + s(R.string.badge_main))
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)

        val apk = tinyApk("org.example.tinytool")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(apk)))
        val done = screen.waitFor(60_000) { shown -> shown.any { it.endsWith(" is installed") || it.startsWith("Install failed") || it.startsWith("Not an") } }
        assertTrue(done.toString(), done.any { it.endsWith(" is installed") })
        // Through an installer session on the unit, for the main screen's user.
        val log = unitFile("/data/local/tmp/device.log").readText()
        assertTrue(log, log.contains("pm install-create") && log.contains("--user 0") && log.contains("pm install-commit"))
        // The unit records it under the package its manifest names.
        assertTrue(unitFile("/data/device/packages").readText().contains("org.example.tinytool 0 "))

        // Once Android lists it, its quick menu deletes it from the unit, with no system dialog.
        TestCar.installApp("org.example.tinytool", "Tiny Tool")
        val added = Uri.fromParts("package", "org.example.tinytool", null)
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, added))
        screen.waitFor { "Tiny Tool" in it }
        confirmFromMenu("Tiny Tool", R.string.action_delete, R.string.confirm_delete_title,
            R.string.uninstall_done)
        assertFalse(unitFile("/data/device/packages").readText().contains("org.example.tinytool "))
    }

    @Test
    fun launchAndMoveOfAnAppTheUnitLacksFail() {
        // Settings is unknown to the unit, so it can't be made available to user 10.
        screen.click(s(R.string.display_other, other))
        screen.click("Settings")
        assertTrue(screen.until { toast() == s(R.string.launch_failed, "Settings") })
        assertFalse(viewModel.openWindows.value.any { it.app.packageName == "com.android.settings" })

        openMenu("Settings")
        screen.click(s(R.string.action_move_to_screen))
        menuClosed()
        val target = s(R.string.move_user, s(R.string.display_other, other), 10)
        screen.waitFor { target in it }
        screen.click(target)
        val failed = screen.waitFor { shown -> shown.any { it.startsWith("Move failed") } }
        assertTrue(failed.toString(), failed.any { it.startsWith("Move failed") })
    }

    @Test
    fun movesAnAppToAnotherUsersScreen() {
        openMenu("Maps")
        screen.click(s(R.string.action_move_to_screen))
        menuClosed()
        val target = s(R.string.move_user, s(R.string.display_other, other), 10)
        assertTrue(screen.waitFor { target in it }.toString(), target in screen.texts())
        screen.click(target)
        val done = s(R.string.move_success, "Maps", s(R.string.display_other, other))
        assertTrue(screen.waitFor { done in it }.toString(), done in screen.texts())
        assertTrue(unitFile("/data/device/packages").readText().contains("com.example.maps 10 "))
    }
}
