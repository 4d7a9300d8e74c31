package com.welriro.wolfos.data.license

import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.core.model.CachedLicense
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.settings.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseGateTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = SettingsRepository(context)
    private val vin = "LGXCD4C47P1234567"
    private val now = 1_000_000L

    @Before fun emptyStore() = runBlocking<Unit> { context.settingsDataStore.edit { it.clear() } }

    private fun gate() = LicenseGate(settings, clock = { now })

    @Test fun noCachedLicenceKeepsTheGateClosed() = runBlocking {
        assertFalse(gate().isLicensed())
        assertFalse(gate().licensed.first())
        assertFalse(gate().hasFeature(Features.ENGINE_SOUND))
    }

    @Test fun gateFollowsTheCachedLicenceAndItsLapse() = runBlocking {
        val cache = CachedLicense(vin, true, "plan", null, "t", until = now + 10, checkedAt = now - 10,
            features = setOf(Features.SOUNDS))
        settings.setLicense(cache)
        assertTrue(gate().isLicensed())
        assertTrue(gate().feature(Features.SOUNDS).first())
        assertFalse(gate().feature(Features.ENGINE_SOUND).first())
        settings.setLicense(cache.copy(until = now))
        assertFalse(gate().isLicensed())
    }

    @Test fun cacheMissingItsCheckTimeIsNoLicence() = runBlocking {
        settings.setLicense(CachedLicense(vin, true, null, null, null, until = now + 10, checkedAt = now - 10))
        context.settingsDataStore.edit { it.remove(settings.licenseCheckedAtKey) }
        assertFalse(gate().isLicensed())
    }
}
