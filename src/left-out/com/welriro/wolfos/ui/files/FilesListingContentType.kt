/*
 * Turns a per-entry content-type function into an index lookup by reading items at that index.
 */
package com.welriro.wolfos.ui.files

import com.welriro.wolfos.data.files.FileEntry

private class FilesListingContentType(
    private val contentType: (FileEntry) -> Any?,
    private val items: List<FileEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
