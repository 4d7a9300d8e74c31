package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ClusterVignetteCollector<T>(
    private val collector: FlowCollector<Int>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Unset means 0; stored values clamp to 0..100, so 120 becomes 100.
        collector.emit((preferences[repository.clusterVignetteKey] ?: 0).coerceIn(0, 100))
    }
}
