/*
 * Draws the grid cell at an index as an EntryTile, sized from iconSize and marked selected when
 * its path equals the viewer's open entry path; with no viewer open, no tile is selected.
 */
package com.welriro.wolfos.ui.files

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.data.files.FileEntry

private class FilesListingItem(
    private val items: List<FileEntry>,
    private val iconSize: FileIconSize,
    private val state: FilesUiState,
    private val onOpen: (FileEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val e = items[index]
        EntryTile(
            entry = e,
            size = iconSize.iconDp.dp,
            selected = e.path == state.viewer?.entry?.path,
            onClick = remember(onOpen, e) { { onOpen(e) } },
        )
    }
}
