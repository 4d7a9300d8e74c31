/*
 * Immutable snapshot of the files screen: path, its segments, listed entries, loading, error and
 * connection flags, and any open viewer.
 */
package com.welriro.wolfos.ui.files

import com.welriro.wolfos.data.files.FileEntry
import com.welriro.wolfos.data.files.FilesRepository

data class FilesUiState(
    val path: String = "/sdcard",
    val segments: List<FilesRepository.PathSegment> = emptyList(),
    val entries: List<FileEntry> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
    val notConnected: Boolean = false,
    /** Non-null while the viewer is open. */
    val viewer: ViewerState? = null,
) {
    /**
     * True only for exactly "/", so the default "/sdcard" gives false.
     */
    val atRoot: Boolean get() = path == "/"
}
