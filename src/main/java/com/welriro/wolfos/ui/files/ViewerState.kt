/*
 * Immutable snapshot of a file viewer for one entry; its defaults describe a load still in
 * progress, with no content, error or size limit yet.
 */
package com.welriro.wolfos.ui.files

import com.welriro.wolfos.data.files.FileEntry
import com.welriro.wolfos.data.files.FileKind
import java.io.File

/**
 * The nullable fields stay null until a result sets them, while copied starts at zero and
 * textTruncated at false.
 */
data class ViewerState(
    val entry: FileEntry,
    val kind: FileKind,
    val file: File? = null,
    val text: String? = null,
    val textTruncated: Boolean = false,
    val copied: Long = 0,
    val loading: Boolean = true,
    val error: String? = null,
    val tooLarge: Long? = null,
)
