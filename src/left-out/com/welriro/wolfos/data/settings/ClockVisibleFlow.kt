/*
 * Presents preference snapshots as a Boolean stream of the clock-visible flag, with the mapping
 * done by a ClockVisibleCollector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClockVisibleFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream is collected only when this flow is collected, once per collect call.
        upstream.collect(ClockVisibleCollector(collector, repository))
    }
}
