package com.welriro.wolfos.ui.wallpaper

import android.app.Application
import android.app.WallpaperManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.web.SiteStandIn
import com.welriro.wolfos.di.DefaultAppContainer
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.HEAD_UNIT
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Wallpaper tab's view model, built as its Factory builds it, against the site's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35], qualifiers = HEAD_UNIT)
class WallpaperViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val container = DefaultAppContainer(context)

    private fun viewModel() = WallpaperViewModel(
        repository = container.wallpaperRepository,
        capabilityProbe = container.wallpaperCapabilityProbe,
        displayRepository = container.displayRepository,
        privilege = container.privilege,
        settings = container.settingsRepository,
        library = LibraryRepository(context, baseUrl = site.base),
        videoThumbnails = container.videoThumbnails,
        saved = container.savedWallpapers,
        ambient = container.passengerAmbientController,
        cluster = container.driverClusterController,
    )

    private fun <T> await(what: String, read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(20)
        }
        error("timed out waiting for $what")
    }

    @Test
    fun appliesAndSavesACatalogueWallpaperThenDeletesItOnceUnused() {
        val vm = viewModel()
        vm.refreshLibrary()
        val walls = await("the catalogue") { vm.libraryState.value.wallpapers.takeIf { it.size == 3 } }
        assertEquals(3, await("the counts") { vm.libraryState.value.counts }.total)
        val dunes = walls.first { it.id == "blue-dunes" }

        vm.applyFromLibrary(dunes)
        val message = await("the apply result") { vm.message.value }
        assertTrue("$message", message.applied)
        val saved = await("the saved entry") { runBlocking { container.savedWallpapers.all.first() }.takeIf { it.isNotEmpty() } }
        assertEquals("blue-dunes", saved.single().id)
        assertNotNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM))
        val config = runBlocking { container.wallpaperRepository.configFor(0, com.welriro.wolfos.core.model.WallpaperTarget.HOME) }!!
        assertTrue("the saved file is used in place", config.uses(saved.single()))

        // In use: the delete is refused.
        vm.deleteSaved(saved.single())
        await("the refused delete") { Unit }
        assertEquals(1, runBlocking { container.savedWallpapers.all.first() }.size)

        vm.clearCurrent()
        await("the clear") { runBlocking { container.wallpaperRepository.configs.first() }.takeIf { it.isEmpty() } }
        vm.deleteSaved(saved.single())
        await("the delete") { runBlocking { container.savedWallpapers.all.first() }.takeIf { it.isEmpty() } }
    }

    @Test
    fun theTabShowsThePickersAndTheCatalogueCountsPerFilter() {
        val vm = viewModel()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppLauncherTheme(darkTheme = true) { WallpaperScreen(PaddingValues(), viewModel = vm) } }
        val screen = ComposeWindows()
        val shown = screen.waitFor { "3 wallpapers" in it }
        assertTrue(shown.toString(), "Pick image" in shown && "Pick video" in shown && "3 wallpapers" in shown)
        screen.click("Videos")
        assertTrue("1 wallpaper" in screen.waitFor { "1 wallpaper" in it })
        screen.click("Saved")
        assertTrue("No saved wallpapers" in screen.waitFor { "No saved wallpapers" in it })
    }

    @Test
    fun passengerAndClusterSettingsAreStored() {
        val vm = viewModel()
        vm.setPassengerAmbient(false)
        vm.setPassengerBrightness(40)
        vm.setClusterOpacity(70)
        vm.setClusterVignette(25)
        val settings = container.settingsRepository
        await("the settings") {
            runBlocking {
                listOf(settings.passengerAmbient.first(), settings.passengerBrightness.first(),
                    settings.clusterOpacity.first(), settings.clusterVignette.first())
            }.takeIf { it == listOf(false, 40, 70, 25) }
        }
        assertEquals(40, await("the view model's value") { vm.passengerBrightness.value.takeIf { it == 40 } })
    }

    companion object {
        private lateinit var site: SiteStandIn

        @BeforeClass @JvmStatic fun startSite() { site = SiteStandIn() }

        @AfterClass @JvmStatic fun stopSite() = site.close()
    }
}
