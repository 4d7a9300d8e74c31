package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.CachedLicense
import kotlinx.coroutines.flow.FlowCollector

internal class LicenseCollector<T>(
    private val collector: FlowCollector<CachedLicense?>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val vin = preferences[repository.licenseVinKey]
        val until = preferences[repository.licenseUntilKey]
        val checkedAt = preferences[repository.licenseCheckedAtKey]
        // A license needs VIN, validity end and check time all stored; if any is unset, null is
        // emitted.
        val license = if (vin == null || until == null || checkedAt == null) {
            null
        } else {
            CachedLicense(
                vin = vin,
                active = preferences[repository.licenseActiveKey] == true,
                plan = preferences[repository.licensePlanKey],
                expiresAt = preferences[repository.licenseExpiresAtKey],
                traccarToken = preferences[repository.licenseTokenKey],
                validUntil = until,
                checkedAt = checkedAt,
                features = preferences[repository.licenseFeaturesKey],
            )
        }
        collector.emit(license)
    }
}
