package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.UiMode
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap2Collector<T>(private val collector: FlowCollector<UiMode>, private val repository: SettingsRepository) : FlowCollector<T>
{
    override suspend fun emit(value: T): Unit
    {
        // A missing key passes null to fromName, which must still return a non-null UiMode.
        @Suppress(names = ["UNCHECKED_CAST"]) val mode: UiMode = UiMode.fromName(
            value = (value as Preferences)[repository.uiModeKey]
        )
        collector.emit(
            value = mode
        )
    }
}
