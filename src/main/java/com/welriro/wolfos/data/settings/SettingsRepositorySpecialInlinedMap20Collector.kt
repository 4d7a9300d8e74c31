package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap20Collector<T>(private val collector: FlowCollector<Boolean>, private val repository: SettingsRepository) : FlowCollector<T>
{
    override suspend fun emit(value: T): Unit
    {
        // Defaults to true when the key is absent, so only an explicitly stored false turns it
        // off.
        @Suppress(names = ["UNCHECKED_CAST"]) val ambient: Boolean = (value as Preferences)[repository.passengerAmbientKey] ?: true
        collector.emit(
            value = ambient
        )
    }
}
