/*
 * Adapts a preferences flow into a Boolean flow. Each collect subscribes to the source anew and
 * routes every snapshot through WheelSkipMapCollector, with the downstream collector and
 * repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WheelSkipFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(WheelSkipMapCollector(collector, repository))
    }
}
