package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences

import com.welriro.wolfos.core.model.ThemeMode

import kotlinx.coroutines.flow.FlowCollector

class ThemeModeMapCollector(
    private val collector: FlowCollector<ThemeMode>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When the theme key is unset, ThemeMode.fromName receives null.
        collector.emit(ThemeMode.fromName(value[repository.themeKey]))
    }
}
