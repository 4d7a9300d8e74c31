package com.welriro.wolfos.data.update

import android.os.Looper
import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.BuildConfig
import com.welriro.wolfos.R
import com.welriro.wolfos.data.apps.AppActionsRepository
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.settings.settingsDataStore
import com.welriro.wolfos.data.web.SiteStandIn
import com.welriro.wolfos.ui.settings.UpdateUiState
import com.welriro.wolfos.ui.settings.UpdateViewModel
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The self-update against stubs/site, which holds release 9 of byd-leopard/STABLE. */
@RunWith(RobolectricTestRunner::class)
class UpdateSiteTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = SettingsRepository(context)

    @Before fun emptyStore() = runBlocking<Unit> { context.settingsDataStore.edit { it.clear() } }

    private fun awaitState(vm: UpdateViewModel, done: (UpdateUiState) -> Boolean): UpdateUiState {
        val deadline = System.currentTimeMillis() + 15_000
        while (!done(vm.state.value) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return vm.state.value
    }

    @Test fun checkFindsTheNewerReleaseAndDownloadsItWithItsSha256() {
        val vm = UpdateViewModel(
            UpdateRepository(baseUrl = site.base),
            LibraryRepository(context, baseUrl = site.base),
            AppActionsRepository(context, PrivilegeManager(context)),
            settings,
        )
        vm.check()
        val offered = awaitState(vm) { it is UpdateUiState.Available } as UpdateUiState.Available
        assertEquals(9, offered.release.versionCode)
        assertTrue(offered.release.versionCode > BuildConfig.VERSION_CODE)
        vm.downloadAndInstall()
        // The download passed its sha256 check; the stand-in's bytes are no real APK, so the
        // installer refuses them (a failed download would say update_download_failed).
        val failed = awaitState(vm) { it is UpdateUiState.UpdateFailed } as UpdateUiState.UpdateFailed
        assertEquals(R.string.update_install_failed, failed.messageRes)
    }

    @Test fun downloadKeepsOnlyBytesMatchingTheSha256() = runBlocking {
        val release = (UpdateRepository(baseUrl = site.base).check() as UpdateResult.Available).release
        val library = LibraryRepository(context, baseUrl = site.base)
        val file = library.download("update-test", release.apkUrl, release.sizeBytes, "apk", release.sha256) { }!!
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(release.sha256, sha)
        assertEquals(release.sizeBytes, file.length())
        assertNull(library.download("update-bad", release.apkUrl, release.sizeBytes, "apk", "0".repeat(64)) { })
    }

    @Test fun noNewerReleaseSaysUpToDate() = runBlocking {
        assertEquals(UpdateResult.UpToDate, UpdateRepository(baseUrl = site.base, brand = "no-such-brand").check())
        assertEquals(UpdateResult.UpToDate, UpdateRepository(baseUrl = site.base, currentVersionCode = 9).check())
    }

    companion object {
        private lateinit var site: SiteStandIn

        @BeforeClass @JvmStatic fun startSite() { site = SiteStandIn() }

        @AfterClass @JvmStatic fun stopSite() = site.close()
    }
}
