/*
 * Adapts a Preferences flow into a nullable CachedLicense flow by handing every snapshot to a
 * LicenseCollector, which holds the downstream collector and the repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.CachedLicense
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LicenseFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<CachedLicense?> {
    override suspend fun collect(collector: FlowCollector<CachedLicense?>) {
        // A new LicenseCollector per call keeps separate collections independent.
        flow.collect(LicenseCollector(collector, repository))
    }
}
