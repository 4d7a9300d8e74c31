package com.welriro.wolfos.data.library

import com.welriro.wolfos.core.model.LibraryApp

/**
 * Outcome of loading a single page of library apps.
 */
sealed interface LibraryResult {
    data class Success(
        val apps: List<LibraryApp>,
        val nextCursor: String? = null,
    ) : LibraryResult

    /**
     * Kept apart from Error so callers can tell an unset source from a failed load.
     */
    data object NotConfigured : LibraryResult
    data class Error(val reason: LibraryFailure) : LibraryResult
}
