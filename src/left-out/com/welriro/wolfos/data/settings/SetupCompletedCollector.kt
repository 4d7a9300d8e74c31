/*
 * Maps each preference snapshot to the setup-completed flag and forwards it to the wrapped
 * collector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SetupCompletedCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits false, so setup counts as not done until stored.
        downstream.emit(value[repository.setupCompletedKey] ?: false)
    }
}
