/*
 * Adapts a per-entry span function to the grid's index-based span callback, passing the span scope
 * through unchanged along with the entry read from items at that index.
 */
package com.welriro.wolfos.ui.files

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.welriro.wolfos.data.files.FileEntry

private class FilesListingSpan(
    private val span: (LazyGridItemSpanScope, FileEntry) -> GridItemSpan,
    private val items: List<FileEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
