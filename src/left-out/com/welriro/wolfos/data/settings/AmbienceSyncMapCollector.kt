/*
 * Maps each preferences snapshot to the ambience sync flag and passes it downstream. A missing key
 * counts as enabled, so storage where it was never set emits true.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class AmbienceSyncMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[repository.ambienceSyncKey] ?: true)
    }
}
