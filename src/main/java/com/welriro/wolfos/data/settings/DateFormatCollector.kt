package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.DateDisplayFormat
import kotlinx.coroutines.flow.FlowCollector

internal class DateFormatCollector<T>(
    private val collector: FlowCollector<DateDisplayFormat>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // fromName receives null whenever no date format has been stored yet.
        collector.emit(DateDisplayFormat.fromName(preferences[repository.dateFormatKey]))
    }
}
