/*
 * Forwards an entry to the view model's open call as a function object.
 */
package com.welriro.wolfos.ui.files

import com.welriro.wolfos.data.files.FileEntry

private class OpenEntryReference(private val viewModel: FilesViewModel) : (FileEntry) -> Unit {
    override fun invoke(entry: FileEntry) = viewModel.open(entry)
}
