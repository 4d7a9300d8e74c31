/*
 * Immutable snapshot of the wallpaper screen's state, with a derived lookup of the selected
 * display's home config.
 */
package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.WallpaperCapabilities
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.core.model.WallpaperTarget

/**
 * Defaults mean nothing loaded yet: no displays or configs, unknown capabilities, display 0
 * selected.
 */
data class WallpaperUiState(
    val displays: List<CarDisplay> = emptyList(),
    val configs: Map<String, WallpaperConfig> = emptyMap(),
    val capabilities: WallpaperCapabilities? = null,
    val selectedDisplayId: Int = 0,
    val scaleMode: WallpaperScaleMode = WallpaperScaleMode.COVER,
    val canApplyRemedy: Boolean = false,
) {
    /**
     * Recomputed on each read from selectedDisplayId and the HOME target; null while configs has
     * no entry for that key.
     */
    val currentConfig: WallpaperConfig?
        get() = configs[WallpaperConfig.keyOf(selectedDisplayId, WallpaperTarget.HOME)]
}
