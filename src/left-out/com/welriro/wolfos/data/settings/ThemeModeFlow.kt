/*
 * Adapts a preferences flow into a ThemeMode flow. Each collect subscribes to the source anew, and
 * ThemeModeMapCollector receives every snapshot along with the downstream collector and the
 * repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences

import com.welriro.wolfos.core.model.ThemeMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
    private val source: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        source.collect(ThemeModeMapCollector(collector, repository))
    }
}
