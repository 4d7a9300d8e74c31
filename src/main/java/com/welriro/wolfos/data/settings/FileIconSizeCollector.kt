package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.FileIconSize
import kotlinx.coroutines.flow.FlowCollector

internal class FileIconSizeCollector<T>(
    private val collector: FlowCollector<FileIconSize>,
    private val repository: SettingsRepository,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException unless the value is Preferences; FileIconSizeFlow only
        // supplies Preferences.
        val preferences = value as Preferences
        collector.emit(FileIconSize.fromStored(preferences[repository.fileIconSizeKey]))
    }
}
