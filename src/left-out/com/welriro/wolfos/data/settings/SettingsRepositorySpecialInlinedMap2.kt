/*
 * Exposes a UiMode flow over Preferences by collecting upstream through a wrapper given the
 * downstream collector and repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.UiMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap2(private val upstream: Flow<Preferences>, private val repository: SettingsRepository) : Flow<UiMode>
{
    override suspend fun collect(collector: FlowCollector<UiMode>)
    {
        // No state is kept between collections, so each subscriber drives its own upstream pass.
        upstream.collect(SettingsRepositorySpecialInlinedMap2Collector(collector, repository))
    }
}
