/*
 * Describes the outcome of loading one page of wallpapers as one of three cases, so callers can
 * branch on it exhaustively with when.
 */
package com.welriro.wolfos.data.library

import com.welriro.wolfos.core.model.LibraryWallpaper

/**
 * Outcome of a single page of wallpapers.
 */
sealed interface WallpaperLibraryResult {

    data class Success(
        val wallpapers: List<LibraryWallpaper>,
        val nextCursor: String? = null,
    ) : WallpaperLibraryResult

    data object NotConfigured : WallpaperLibraryResult

    /**
     * LibraryFailure is the same failure type that LibraryResult.Error carries.
     */
    data class Error(val reason: LibraryFailure) : WallpaperLibraryResult
}
