package com.welriro.wolfos.data.wallpaper

import android.view.Display

import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.core.model.WallpaperTarget

import kotlinx.coroutines.flow.FlowCollector

// Emits the scale mode of the home wallpaper on the default display, or null if none is set.
internal class ScaleModeCollector(
    private val downstream: FlowCollector<WallpaperScaleMode?>,
) : FlowCollector<Map<String, WallpaperConfig>> {
    override suspend fun emit(value: Map<String, WallpaperConfig>) {
        // Null is emitted when the map has no home entry for the default display. Every map
        // produces an emission, even when the value is unchanged.
        downstream.emit(
            value[
                WallpaperConfig.keyOf(
                    displayId = Display.DEFAULT_DISPLAY,
                    target = WallpaperTarget.HOME,
                )
            ]?.scaleMode,
        )
    }
}
