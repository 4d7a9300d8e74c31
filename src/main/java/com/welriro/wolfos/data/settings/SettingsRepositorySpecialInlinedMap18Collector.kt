package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.data.split.SplitSession
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap18Collector<T>(private val collector: FlowCollector<SplitSession?>, private val repository: SettingsRepository) : FlowCollector<T>
{
    override suspend fun emit(value: T): Unit
    {
        // The cast assumes only Preferences values arrive here; anything else throws. A missing
        // key passes null to decode.
        @Suppress(names = ["UNCHECKED_CAST"]) val session: SplitSession? = SplitSession.decode(
            value = (value as Preferences)[repository.splitSessionKey],
        )
        collector.emit(
            value = session
        )
    }
}
