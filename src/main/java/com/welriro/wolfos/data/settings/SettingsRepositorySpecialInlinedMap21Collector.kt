package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap21Collector<T>(private val collector: FlowCollector<Int>, private val repository: SettingsRepository) : FlowCollector<T>
{
    override suspend fun emit(value: T): Unit
    {
        // A missing key gives 100. Stored values are clamped to 0..100, so 150 becomes 100 and -5
        // becomes 0.
        @Suppress(names = ["UNCHECKED_CAST"]) val brightness: Int = ((value as Preferences)[repository.passengerBrightnessKey] ?: 100).coerceIn(
            minimumValue = 0, maximumValue = 100
        )
        collector.emit(
            value = brightness
        )
    }
}
