package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.ClockFormat
import kotlinx.coroutines.flow.FlowCollector

class ClockFormatCollector(
    private val downstream: FlowCollector<ClockFormat>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored name may be absent, so fromName is handed a nullable string.
        downstream.emit(ClockFormat.fromName(value[repository.clockFormatKey]))
    }
}
