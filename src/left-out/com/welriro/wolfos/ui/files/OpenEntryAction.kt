/*
 * Binds one entry to an open callback so it can be invoked with no arguments.
 */
package com.welriro.wolfos.ui.files

import com.welriro.wolfos.data.files.FileEntry

private class OpenEntryAction(
    private val onOpen: (FileEntry) -> Unit,
    private val entry: FileEntry,
) : () -> Unit {
    override fun invoke() = onOpen(entry)
}
