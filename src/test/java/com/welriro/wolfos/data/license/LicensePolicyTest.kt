package com.welriro.wolfos.data.license

import com.welriro.wolfos.core.model.CachedLicense
import com.welriro.wolfos.core.model.LicenseCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicensePolicyTest {
    private val vin = "LGXCD4C47P1234567"
    private val day = 24L * 60 * 60 * 1000

    private fun check(active: Boolean, tokenExpiresAt: Long? = 40 * day, expiresAt: Long? = null, features: Set<String>? = null) =
        LicenseCheck(vin, active, "plan", expiresAt, "token", tokenExpiresAt, 0L, features)

    @Test fun refusalCachesNothing() {
        assertNull(LicensePolicy.cacheFor(check(active = false), now = 0L))
    }

    @Test fun activeCheckWithoutTokenExpiryCachesNothing() {
        assertNull(LicensePolicy.cacheFor(check(active = true, tokenExpiresAt = null), now = 0L))
    }

    @Test fun cacheLastsTheShortestOfTokenLicenceAndOfflineSpan() {
        assertEquals(10 * day, LicensePolicy.offlineUntil(check(true, tokenExpiresAt = 40 * day, expiresAt = 10 * day), 0L))
        assertEquals(LicensePolicy.MAX_OFFLINE_MS, LicensePolicy.offlineUntil(check(true, tokenExpiresAt = 400 * day), 0L))
        assertNull(LicensePolicy.offlineUntil(check(true, expiresAt = 0L), 0L))
    }

    @Test fun cacheOpensOnlyForItsVinUntilItLapses() {
        val cache = LicensePolicy.cacheFor(check(active = true, expiresAt = 10 * day), now = 0L)!!
        assertTrue(LicensePolicy.isUsable(cache, vin, 1L))
        assertFalse(LicensePolicy.isUsable(cache, "LGXCD4C47P7654321", 1L))
        assertFalse(LicensePolicy.isUsable(cache, vin, 10 * day))
        assertFalse(LicensePolicy.opensApp(null, 1L))
    }

    @Test fun forgedLongCacheAndInactiveCacheStayClosed() {
        val forged = CachedLicense(vin, true, null, null, null, until = 365 * day, checkedAt = 0L)
        assertFalse(LicensePolicy.opensApp(forged, 1L))
        assertFalse(LicensePolicy.opensApp(forged.copy(active = false, until = day), 1L))
    }

    @Test fun featuresComeFromTheCachedList() {
        val listed = LicensePolicy.cacheFor(check(true, features = setOf(Features.ENGINE_SOUND)), 0L)
        assertTrue(LicensePolicy.hasFeature(listed, Features.ENGINE_SOUND, 1L))
        assertFalse(LicensePolicy.hasFeature(listed, Features.SOUNDS, 1L))
        // Without a list, only a licence with no expiry grants every feature.
        assertTrue(LicensePolicy.hasFeature(LicensePolicy.cacheFor(check(true), 0L), Features.SOUNDS, 1L))
        assertFalse(LicensePolicy.hasFeature(LicensePolicy.cacheFor(check(true, expiresAt = 10 * day), 0L), Features.SOUNDS, 1L))
    }
}
