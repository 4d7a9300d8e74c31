package com.welriro.wolfos.ui.wallpaper

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.welriro.wolfos.core.model.SavedWallpaper
import com.welriro.wolfos.core.model.WallpaperConfig

private class SavedGridItem(
    private val items: List<SavedWallpaper>,
    private val configs: Map<*, WallpaperConfig>,
    private val onPick: (SavedWallpaper) -> Unit,
    private val onDelete: (SavedWallpaper) -> Unit,
) {
    /**
     * Runs inside the grid item's scope. With empty configs no tile is active. Both callbacks
     * capture this item, not the index.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val saved = items[index]
        // A saved wallpaper is active when any display's config uses it.
        val isActive = configs.values.any { it.uses(saved) }
        SavedTile(
            saved = saved,
            isActive = isActive,
            onClick = { onPick(saved) },
            onDelete = { onDelete(saved) },
        )
    }
}
