/*
 * Maps each preferences snapshot to a map of decoded configs. Non-string entries, and entries
 * decode returns null for, are dropped. When two configs share a key, the last one wins.
 */
package com.welriro.wolfos.data.wallpaper

import androidx.datastore.preferences.core.Preferences

import com.welriro.wolfos.core.model.WallpaperConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DecodeConfigsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: WallpaperRepository,
) : Flow<Map<String, WallpaperConfig>> {
    override suspend fun collect(collector: FlowCollector<Map<String, WallpaperConfig>>) {
        upstream.collect(DecodeConfigsCollector(collector, repository))
    }
}
