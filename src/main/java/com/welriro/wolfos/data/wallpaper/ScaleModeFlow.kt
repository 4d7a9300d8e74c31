/*
 * Narrows a stream of config maps to the scale mode of the default display's home wallpaper,
 * emitting null whenever that entry is missing.
 */
package com.welriro.wolfos.data.wallpaper

import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperScaleMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ScaleModeFlow(
    private val upstream: Flow<Map<String, WallpaperConfig>>,
) : Flow<WallpaperScaleMode?> {
    override suspend fun collect(collector: FlowCollector<WallpaperScaleMode?>) {
        upstream.collect(ScaleModeCollector(collector))
    }
}
