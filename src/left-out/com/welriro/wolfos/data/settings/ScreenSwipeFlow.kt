/*
 * Adapts a preferences flow into a Boolean flow. Each collect subscribes to the source anew and
 * hands every snapshot to ScreenSwipeMapCollector, with the downstream collector and repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScreenSwipeFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ScreenSwipeMapCollector(collector, repository))
    }
}
