package com.welriro.wolfos.data.wallpaper

import androidx.datastore.preferences.core.Preferences

import com.welriro.wolfos.core.model.WallpaperConfig

import kotlinx.coroutines.flow.FlowCollector

// Decodes every string preference into a config and emits them keyed by config key.
internal class DecodeConfigsCollector(
    private val downstream: FlowCollector<Map<String, WallpaperConfig>>,
    private val repository: WallpaperRepository,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Entries that are not strings, or that decode to null, are dropped. If two configs share
        // a key, the later one wins.
        downstream.emit(
            value.asMap().mapNotNull { (key, raw) ->
                (raw as? String)?.let { repository.decode(key.name, it) }
            }.associateBy(WallpaperConfig::key),
        )
    }
}
