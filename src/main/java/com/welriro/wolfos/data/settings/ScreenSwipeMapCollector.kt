package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class ScreenSwipeMapCollector(
    private val collector: FlowCollector<Boolean>,
    private val repository: SettingsRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key reads as true, so screen swipe stays on until stored false.
        collector.emit(value[repository.screenSwipeKey] ?: true)
    }
}
