package com.welriro.wolfos.ui.wallpaper

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.welriro.wolfos.core.model.LibraryWallpaper

/**
 * Grid cell for one library wallpaper. Tiles are only enabled while no
 * install is running; tapping one applies it through [viewModel].
 */
internal class WallpaperGridItem(
    private val items: List<LibraryWallpaper>,
    private val savedIds: HashSet<String>,
    private val viewModel: WallpaperViewModel,
    private val libraryState: State<WallpaperLibraryState>,
) {
    @Composable
    fun LazyGridItemScope.Item(index: Int) {
        val item = items[index]
        // Reading the State here recomposes the cell on each library change and gives all
        // arguments one consistent snapshot.
        val library = libraryState.value
        // busyId == null is the enabled flag for every tile.
        WallpaperTile(
            item,
            library.stills[item.id],
            item.id in savedIds,
            library.busyId == item.id,
            library.progress,
            library.busyId == null,
            { viewModel.applyFromLibrary(item) },
        )
    }
}
