/*
 * A key function that returns null for every entry it is given.
 */
package com.welriro.wolfos.ui.files

import com.welriro.wolfos.data.files.FileEntry

private object FilesListingNoKey : (FileEntry) -> Any? {
    override fun invoke(item: FileEntry): Any? = null
}
