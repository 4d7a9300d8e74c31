package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ClusterOpacityCollector<T>(
    private val collector: FlowCollector<Int>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Unset means 100; out-of-range values clamp, so 150 becomes 100 and -5 becomes 0.
        collector.emit((preferences[repository.clusterOpacityKey] ?: 100).coerceIn(0, 100))
    }
}
