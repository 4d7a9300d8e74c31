package com.welriro.wolfos.data.license

import com.welriro.wolfos.core.model.CachedLicense
import com.welriro.wolfos.core.model.LicenseCheck

/**
 * Pure license decisions. Backend [LicenseCheck] → an offline [CachedLicense] and the runtime
 * "may this vehicle be opened now?" predicate, with no Android or DataStore dependency.
 *
 * Rules:
 *  - An active check caches for the shortest of [MAX_OFFLINE_MS], the token's own expiration and
 *    the license's expiration.
 *  - An app opens only when its cached VIN is active and neither the license nor the cache has expired.
 */
object LicensePolicy {
    /** Longest span a cached license may stay usable after the check that produced it. */
    const val MAX_OFFLINE_MS = 30L * 24 * 60 * 60 * 1000 // 30 days

    /** Maps a verification to its cache entry, or null when it grants no offline use. */
    fun cacheFor(check: LicenseCheck, now: Long): CachedLicense? {
        val until = offlineUntil(check, now) ?: return null
        return CachedLicense(
            vin = check.vin,
            active = true,
            plan = check.plan,
            expiresAt = check.expiresAt,
            token = check.token,
            until = until,
            checkedAt = now,
            features = check.features,
        )
    }

    /** Until when an active verification may be used offline, or null when it may not be used at all. */
    fun offlineUntil(
        check: LicenseCheck,
        now: Long,
    ): Long? {
        if (!check.active) return null
        // An active check without a token expiration grants no offline use.
        val backendUntil = check.tokenExpiresAt ?: return null
        // Example: now 0, token expires day 40, license expires day 10, so until is day 10. A
        // missing license expiration falls back to the token's, so it never tightens the minimum.
        val until =
            minOf(
                backendUntil,
                now + MAX_OFFLINE_MS,
                check.expiresAt ?: backendUntil,
            )
        // An until at or before now, such as an already expired license, grants nothing.
        return until.takeIf { it > now }
    }

    /** Whether [cache] lets [vin] open the app at [now]: same VIN, fresh offline stamp, and not expired. */
    fun isUsable(
        cache: CachedLicense?,
        vin: String,
        now: Long,
    ): Boolean {
        if (cache == null || !cache.active || cache.vin != vin) return false
        // A cache spanning more than MAX_OFFLINE_MS is refused even before until; one from
        // cacheFor always passes, since its until is at most checkedAt plus that span.
        if (cache.until - cache.checkedAt > MAX_OFFLINE_MS) return false
        // At exactly expiresAt, or exactly until, the license no longer opens.
        if (cache.expiresAt != null && now >= cache.expiresAt) return false
        return now < cache.until
    }

    /** Whether a cached license lets the app open at all (any VIN). */
    fun opensApp(
        cache: CachedLicense?,
        now: Long,
    ): Boolean = cache != null && isUsable(cache, cache.vin, now)

    /** Whether a paid [feature] is available to a cached license at [now]: the app opens and the
     *  plan's feature list contains it. A cached license without a feature list grants every
     *  feature only when it has no expiration date; otherwise it grants none. */
    fun hasFeature(
        cache: CachedLicense?,
        feature: String,
        now: Long,
    ): Boolean {
        if (cache == null || !opensApp(cache, now)) return false
        val features = cache.features
        return if (features != null) features.contains(feature) else cache.expiresAt == null
    }
}
