/*
 * Turns a stream of preference snapshots into a ClockFormat stream by collecting the upstream
 * through a ClockFormatCollector that wraps the caller's collector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.ClockFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ClockFormatFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<ClockFormat> {
    override suspend fun collect(collector: FlowCollector<ClockFormat>) {
        // A new wrapper is built on each collect call, so every collector gets its own.
        upstream.collect(ClockFormatCollector(collector, repository))
    }
}
