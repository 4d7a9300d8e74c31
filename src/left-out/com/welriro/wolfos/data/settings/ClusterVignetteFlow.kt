/*
 * Adapts a Preferences flow into an Int flow by passing each snapshot to a
 * ClusterVignetteCollector that wraps the downstream collector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ClusterVignetteFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Suspends until the upstream flow completes, fails or is cancelled.
        flow.collect(ClusterVignetteCollector(collector, repository))
    }
}
