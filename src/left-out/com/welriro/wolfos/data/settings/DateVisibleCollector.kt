/*
 * Maps each preference snapshot to the date-visible flag and forwards it to the wrapped collector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DateVisibleCollector(
    private val downstream: FlowCollector<Boolean>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits true, so the date shows by default.
        downstream.emit(value[repository.dateVisibleKey] ?: true)
    }
}
