/*
 * Exposes the ambience sync setting as a Boolean flow over stored preferences. Each collect starts
 * a fresh collection of the source and maps every snapshot it emits.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AmbienceSyncFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(AmbienceSyncMapCollector(collector, repository))
    }
}
