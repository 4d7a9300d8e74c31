package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.data.gesture.SWIPE_FINGER_CHOICES
import kotlinx.coroutines.flow.FlowCollector

class SettingsRepositorySpecialInlinedMap19Collector<T>(private val collector: FlowCollector<Int>, private val repository: SettingsRepository) : FlowCollector<T>
{
    /**
     * A missing key defaults to 2 before clamping. first() and last() need the choices to be
     * non-empty, and coerceIn throws if first exceeds last.
     */
    override suspend fun emit(value: T): Unit
    {
        // Stored finger count, clamped to the supported swipe choices
        @Suppress(names = ["UNCHECKED_CAST"]) val fingers: Int = ((value as Preferences)[repository.screenSwipeFingersKey] ?: 2).coerceIn(
            minimumValue = SWIPE_FINGER_CHOICES.first(), maximumValue = SWIPE_FINGER_CHOICES.last()
        )
        collector.emit(
            value = fingers
        )
    }
}
