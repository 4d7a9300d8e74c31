/*
 * Holds the library screen's state: load and paging flags, rows, an optional failure and an
 * optional count.
 */
package com.welriro.wolfos.ui.library

import com.welriro.wolfos.data.library.LibraryFailure

/**
 * Defaults describe a first load in progress, with no rows, no error and no count yet.
 */
data class LibraryUiState(
    val loading: Boolean = true,
    val configured: Boolean = true,
    val apps: List<LibraryEntry> = emptyList(),
    val error: LibraryFailure? = null,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val count: Int? = null,
)
