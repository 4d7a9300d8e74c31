/*
 * Offers a Boolean flow over Preferences, delegating collection to a wrapper built from the
 * downstream collector and repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap20(private val upstream: Flow<Preferences>, private val repository: SettingsRepository) : Flow<Boolean>
{
    override suspend fun collect(collector: FlowCollector<Boolean>)
    {
        // Exceptions from upstream or the wrapper propagate out of this call.
        upstream.collect(SettingsRepositorySpecialInlinedMap20Collector(collector, repository))
    }
}
