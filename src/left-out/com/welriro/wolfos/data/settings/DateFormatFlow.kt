/*
 * Adapts a Preferences flow into a DateDisplayFormat flow by handing every snapshot to a
 * DateFormatCollector, which holds the downstream collector and the repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.DateDisplayFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DateFormatFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<DateDisplayFormat> {
    override suspend fun collect(collector: FlowCollector<DateDisplayFormat>) {
        // The flow is cold: nothing is read from preferences until this runs, and each collection
        // subscribes anew.
        flow.collect(DateFormatCollector(collector, repository))
    }
}
