/*
 * Turns a per-entry key function into an index lookup, reading the entry from items at that index.
 */
package com.welriro.wolfos.ui.files

import com.welriro.wolfos.data.files.FileEntry

private class FilesListingKey(
    private val key: (FileEntry) -> Any,
    private val items: List<FileEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
