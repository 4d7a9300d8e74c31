package com.welriro.wolfos.ui.files

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import com.welriro.wolfos.data.files.FilesRepository
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.HEAD_UNIT
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Files tab composed as the app shows it, browsing the car's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35], qualifiers = HEAD_UNIT)
class FilesScreenTest : OnTheCar() {

    private val screen = ComposeWindows()

    @Test
    fun listsTheStorageOpensAnImageAndHandsItToAnotherApp() {
        val context = RuntimeEnvironment.getApplication()
        val privilege = PrivilegeManager(context)
        assertTrue(runBlocking { privilege.connect() })
        val viewModel = FilesViewModel(FilesRepository(context, privilege), SettingsRepository(context))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppLauncherTheme(darkTheme = true) { FilesScreen(PaddingValues(), viewModel = viewModel) } }

        screen.waitFor { "photo.png" in it }
        screen.click("photo.png")
        screen.waitFor { "Open with" in it }
        screen.click("Open with")

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        assertEquals("${context.packageName}.openedfiles", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    companion object {
        // Runs after OnTheCar has started the unit.
        @BeforeClass @JvmStatic fun seedPhoto() {
            device.file("/sdcard/photo.png").writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3))
        }
    }
}
