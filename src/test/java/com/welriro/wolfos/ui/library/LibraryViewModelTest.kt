package com.welriro.wolfos.ui.library

import android.app.Application
import android.os.Looper
import com.welriro.wolfos.R
import com.welriro.wolfos.data.apps.AppActionsRepository
import com.welriro.wolfos.data.apps.InstalledAppsRepository
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.web.SiteStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Library tab's view model against the site's stand-in and the car's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class LibraryViewModelTest : OnTheCar() {
    private val context = RuntimeEnvironment.getApplication()

    private fun viewModel(): LibraryViewModel {
        val privilege = PrivilegeManager(context)
        runBlocking { privilege.connect() }
        return LibraryViewModel(
            context,
            LibraryRepository(context, baseUrl = site.base),
            InstalledAppsRepository(context),
            AppActionsRepository(context, privilege),
        )
    }

    private fun <T> LibraryViewModel.await(what: String, read: (LibraryViewModel) -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            read(this)?.let { return it }
            Thread.sleep(20)
        }
        error("timed out waiting for $what: ${uiState.value}")
    }

    @Test
    fun listsTheCatalogueAndInstallsAnAppThroughTheUnit() {
        val vm = viewModel()
        val apps = vm.await("the catalogue") { m -> m.uiState.value.apps.takeIf { !m.uiState.value.loading && it.isNotEmpty() } }
        assertEquals(listOf("Sample Notes", "Sample Radio"), apps.map { it.app.name })
        assertEquals(2, vm.await("the count") { it.uiState.value.count })
        assertTrue(vm.uiState.value.configured)

        vm.install("sample-notes")
        val message = vm.await("the install result") { it.messages.value }
        assertEquals(context.getString(R.string.library_installed, "Sample Notes"), message)
        assertTrue("pm reached the unit", device.file("/data/local/tmp/device.log").readText().contains("pm install"))
        // The downloaded APK is not kept once installed.
        assertFalse(File(context.cacheDir, "library/sample-notes.apk").exists())
    }

    @Test
    fun aPausedDownloadResumesAndACancelledOneIsDiscarded() {
        val vm = viewModel()
        vm.await("the catalogue") { m -> m.uiState.value.apps.takeIf { it.isNotEmpty() } }

        vm.install("sample-radio")
        vm.pauseInstall("sample-radio")
        val paused = vm.uiState.value.apps.first { it.app.id == "sample-radio" }.busy
        assertNotNull(paused)
        assertTrue(paused!!.paused)
        // A refresh of the catalogue keeps the row paused.
        vm.refresh()
        vm.await("the refreshed catalogue") { m -> m.uiState.value.takeIf { !it.loading } }
        assertEquals(paused, vm.uiState.value.apps.first { it.app.id == "sample-radio" }.busy)

        // Install again is Resume: the row leaves the paused state and the download goes on.
        vm.install("sample-radio")
        assertEquals(false, vm.uiState.value.apps.first { it.app.id == "sample-radio" }.busy?.paused)
        vm.await("the install result") { it.messages.value }
        vm.messageShown()

        vm.install("sample-notes")
        vm.cancelInstall("sample-notes")
        assertNull(vm.uiState.value.apps.first { it.app.id == "sample-notes" }.busy)
        vm.await("the partial file to go") { File(context.cacheDir, "library/sample-notes.apk").takeIf { !it.exists() } }
        assertNull(vm.messages.value)
    }

    companion object {
        private lateinit var site: SiteStandIn

        @BeforeClass @JvmStatic fun startSite() { site = SiteStandIn() }

        @AfterClass @JvmStatic fun stopSite() = site.close()
    }
}
