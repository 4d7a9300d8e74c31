/*
 * Exposes an Int flow backed by Preferences, handing every upstream emission to a wrapper that
 * holds the repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap21(private val upstream: Flow<Preferences>, private val repository: SettingsRepository) : Flow<Int>
{
    override suspend fun collect(collector: FlowCollector<Int>)
    {
        // Cancelling the collecting coroutine also stops this upstream collection.
        upstream.collect(SettingsRepositorySpecialInlinedMap21Collector(collector, repository))
    }
}
