package com.welriro.wolfos.data.license

import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.settings.settingsDataStore
import com.welriro.wolfos.data.web.SiteStandIn
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The licence check against stubs/site, which refuses every car. */
@RunWith(RobolectricTestRunner::class)
class LicenseCheckSiteTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = SettingsRepository(context)
    private val vin = "LGXCD4C47P1234567"

    @Before fun emptyStore() = runBlocking<Unit> { context.settingsDataStore.edit { it.clear() } }

    private fun repository(base: String = site.base) = LicenseRepository(settings, baseUrl = base)

    @Test fun refusalReachesTheSiteWithTheVinAndLeavesTheGateClosed() = runBlocking {
        val result = repository().check(vin)
        val check = (result as LicenseCheckResult.Answered).check
        assertEquals(vin, check.vin)
        assertFalse(check.active)
        repository().remember(check, System.currentTimeMillis())
        assertNull(repository().cached())
        assertFalse(LicenseGate(settings).isLicensed())
    }

    @Test fun errorStatusIsAServerFailureWithItsEnvelope() = runBlocking {
        val failure = (repository().check("NOT-A-VIN") as LicenseCheckResult.Failed).failure
        assertEquals(CheckFailure.Server::class, failure::class)
        failure as CheckFailure.Server
        assertEquals(400, failure.status)
        assertEquals("invalid_vin", failure.code)
        assertTrue(failure.message!!.isNotBlank())
    }

    @Test fun answerForAnotherVinIsRefusedApartFromANetworkError() = runBlocking {
        // The site answers for the canonical VIN, which is not the text that was sent.
        val other = (repository().check(vin.lowercase()) as LicenseCheckResult.Failed).failure
        assertEquals(CheckFailure.BadAnswer("answer for another VIN"), other)
        val closedPort = ServerSocket(0).use { it.localPort }
        val offline = (repository("http://127.0.0.1:$closedPort").check(vin) as LicenseCheckResult.Failed).failure
        assertTrue(offline is CheckFailure.Network)
        assertNull(repository().cached())
    }

    companion object {
        private lateinit var site: SiteStandIn

        @BeforeClass @JvmStatic fun startSite() { site = SiteStandIn() }

        @AfterClass @JvmStatic fun stopSite() = site.close()
    }
}
