package com.welriro.wolfos.ui.wallpaper

import android.app.Application
import android.app.WallpaperManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.core.model.WallpaperTarget
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.web.SiteStandIn
import com.welriro.wolfos.di.DefaultAppContainer
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.HEAD_UNIT
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import kotlinx.coroutines.flow.first
import java.io.File
import java.nio.file.Files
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

    private fun viewModel(base: String = site.base) = WallpaperViewModel(
        repository = container.wallpaperRepository,
        capabilityProbe = container.wallpaperCapabilityProbe,
        displayRepository = container.displayRepository,
        privilege = container.privilege,
        settings = container.settingsRepository,
        library = LibraryRepository(context, baseUrl = base),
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

    /** The Wallpaper tab on screen, with [vm] as its view model. */
    private fun show(vm: WallpaperViewModel): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent {
                AppLauncherTheme(darkTheme = true) { WallpaperScreen(PaddingValues(), viewModel = vm) }
            }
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
        show(vm)
        val screen = ComposeWindows()
        val shown = screen.waitFor { "3 wallpapers" in it }
        assertTrue(shown.toString(), "Pick image" in shown && "Pick video" in shown && "3 wallpapers" in shown)
        screen.click("Videos")
        assertTrue("1 wallpaper" in screen.waitFor { "1 wallpaper" in it })
        screen.click("Saved")
        assertTrue("No saved wallpapers" in screen.waitFor { "No saved wallpapers" in it })
    }

    @Test
    fun aDragAfterSwitchingToFitMovesTheFitFrame() {
        val vm = viewModel()
        val activity = show(vm)
        val screen = ComposeWindows()
        screen.waitFor { "3 wallpapers" in it }
        vm.applyFromLibrary(vm.libraryState.value.wallpapers.first { it.id == "blue-dunes" })
        // The preview shows the picture once nothing is loading any more.
        val hint = context.getString(R.string.wallpaper_crop_hint)
        screen.until { hint in screen.texts() && screen.all().none { ProgressBarRangeInfo in it.config } }
        fun config() = runBlocking { container.wallpaperRepository.configFor(0, WallpaperTarget.HOME) }

        // A finger drags across the preview, which sits under its caption; the crop is kept.
        val caption = context.getString(R.string.wallpaper_preview)
        val above = screen.all().first { n ->
            n.config.getOrNull(Text)?.any { it.text.equals(caption, ignoreCase = true) } == true
        }.boundsInWindow
        fun drag() {
            val start = SystemClock.uptimeMillis()
            for (step in 0..5) {
                val action = when (step) {
                    0 -> MotionEvent.ACTION_DOWN
                    5 -> MotionEvent.ACTION_UP
                    else -> MotionEvent.ACTION_MOVE
                }
                val at = minOf(step, 4) * 10f
                val x = above.left + 100f + at
                val y = above.bottom + 70f + at
                val event = MotionEvent.obtain(start, start + step * 16L, action, x, y, 0)
                activity.window.decorView.dispatchTouchEvent(event)
            }
            screen.until { config()?.crop != null }
        }
        drag()

        // Fit starts again from the whole picture, and the next drag moves that frame.
        screen.click(context.getString(R.string.wallpaper_fit))
        screen.until { vm.uiState.value.currentConfig?.scaleMode == WallpaperScaleMode.FIT }
        screen.settle()
        drag()
        // The square picture fits the wide screen whole, so the moved frame keeps its full height.
        val crop = config()?.crop
        assertEquals("$crop", 1f, crop!!.bottom - crop.top, 0.01f)
    }

    @Test
    fun theImagesFilterFetchesPagesUntilItsGridIsFilled() {
        // 73 wallpapers in pages of 24: the first page is all videos, each later one starts with
        // an image.
        val data = Files.createTempDirectory("library").toFile()
        val folder = File(data, "library/wallpapers").apply { mkdirs() }
        val png = File("stubs/site/data/library/wallpapers/blue-dunes.png").readBytes()
        for (i in 0 until 73) {
            val name = "w%03d".format(i)
            if (i > 0 && i % 24 == 0) File(folder, "$name.png").writeBytes(png)
            else File(folder, "$name.mp4").writeText("video $i")
                .also { File(folder, "$name.thumb.png").writeBytes(png) }
        }
        SiteStandIn(data).use { pages ->
            val vm = viewModel(pages.base)
            show(vm)
            val screen = ComposeWindows()
            screen.waitFor { "73 wallpapers" in it }
            screen.click(context.getString(R.string.wallpaper_filter_images))
            // Each page leaves the grid's end in sight, so the next one is asked for.
            val shown = screen.waitFor { "W072" in it }
            assertTrue(shown.toString(), listOf("W024", "W048", "W072").all { it in shown })
            assertEquals(73, vm.libraryState.value.wallpapers.size)
        }
        data.deleteRecursively()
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
