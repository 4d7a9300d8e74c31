/*
 * Wraps a Preferences flow as a nullable SplitSession flow, passing each upstream value to a
 * wrapper holding the repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.data.split.SplitSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap18(private val upstream: Flow<Preferences>, private val repository: SettingsRepository) : Flow<SplitSession?>
{
    override suspend fun collect(collector: FlowCollector<SplitSession?>)
    {
        // Each collect starts its own upstream collection and suspends until upstream completes.
        upstream.collect(SettingsRepositorySpecialInlinedMap18Collector(collector, repository))
    }
}
