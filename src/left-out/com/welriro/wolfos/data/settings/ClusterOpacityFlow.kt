/*
 * Adapts a Preferences flow into an Int flow by passing each snapshot to a ClusterOpacityCollector
 * that wraps the downstream collector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ClusterOpacityFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each call builds a fresh collector, so concurrent collections share no collector state.
        flow.collect(ClusterOpacityCollector(collector, repository))
    }
}
