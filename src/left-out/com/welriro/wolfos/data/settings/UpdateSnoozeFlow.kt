/*
 * Presents preference snapshots as a stream of optional update snoozes, with the pairing of the
 * two keys done by an UpdateSnoozeCollector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.data.update.UpdateSnooze
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UpdateSnoozeFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<UpdateSnooze?> {
    override suspend fun collect(collector: FlowCollector<UpdateSnooze?>) {
        // Upstream is collected only when this flow is collected, once per collect call.
        upstream.collect(UpdateSnoozeCollector(collector, repository))
    }
}
