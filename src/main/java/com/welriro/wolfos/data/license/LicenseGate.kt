package com.welriro.wolfos.data.license

import com.welriro.wolfos.DevFlags
import com.welriro.wolfos.core.model.CachedLicense
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * The app-wide license predicate and feature gate. Reads the persisted license from [SettingsRepository];
 * the user may keep using the VIN only while the cached license is usable per [LicensePolicy].
 * [skipLicense] short-circuits everything to true for internal builds.
 *
 * Offline reminders are local and cannot move the token's expiration date.
 */
class LicenseGate(
    private val settings: SettingsRepository,
    private val clock: () -> Long = System::currentTimeMillis,
    private val skipLicense: Boolean = DevFlags.skipLicense,
    // How often an open session re-evaluates the cached license, so one that lapses mid-session
    // closes the app within this window. A test passes a small value to exercise the loop against virtual time.
    private val recheckIntervalMs: Long = RECHECK_INTERVAL_MS,
) {
    private companion object {
        // 15 minutes.
        const val RECHECK_INTERVAL_MS = 15 * 60 * 1_000L
    }

    /** Licensed while the cached license opens the app. */
    val licensed: Flow<Boolean> =
        if (skipLicense) {
            flowOf(true)
        } else {
            // The clock is read on every license change and every tick, and distinctUntilChanged
            // drops ticks that leave the answer unchanged.
            combine(
                settings.license,
                reminders(),
            ) { cache, _ -> LicensePolicy.opensApp(cache, clock()) }
                .distinctUntilChanged()
        }

    /**
     * One-shot read of the current cache; unlike licensed, it is never rechecked later.
     */
    suspend fun isLicensed(): Boolean {
        if (skipLicense) return true
        return LicensePolicy.opensApp(settings.license.first(), clock())
    }

    /** Whether the given paid feature [key] is usable per [LicensePolicy.hasFeature].
     *  [skipLicense] short-circuits to true. */
    fun feature(key: String): Flow<Boolean> =
        if (skipLicense) {
            flowOf(true)
        } else {
            combine(
                settings.license,
                reminders(),
            ) { cache, _ -> LicensePolicy.hasFeature(cache, key, clock()) }
                .distinctUntilChanged()
        }

    suspend fun hasFeature(key: String): Boolean =
        if (skipLicense) true else LicensePolicy.hasFeature(settings.license.first(), key, clock())

    // Re-emits periodically so an already-open session re-evaluates the license against the clock
    // instead of relying only on the app reopening.
    private fun reminders() =
        flow {
            // The first tick lets combine produce a value at once; combine waits for every source,
            // so without it nothing would emit until the first interval passed.
            emit(Unit)
            // This loop ends only when the collector cancels; delay is where that cancellation
            // takes effect.
            while (true) {
                delay(recheckIntervalMs)
                emit(Unit)
            }
        }
}
