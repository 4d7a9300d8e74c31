package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.LibraryWallpaper
import com.welriro.wolfos.data.library.LibraryCounts
import com.welriro.wolfos.data.library.LibraryFailure

/**
 * Defaults read as still loading rather than as an empty library.
 */
data class WallpaperLibraryState(
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
    val configured: Boolean = true,
    val wallpapers: List<LibraryWallpaper> = emptyList(),
    /** Id of the wallpaper that is currently busy. */
    val busyId: String? = null,
    /** Still images, keyed by wallpaper id. */
    val stills: Map<String, String> = emptyMap(),
    val progress: Float = 0f,
    val error: LibraryFailure? = null,
    /** Library counts. */
    val counts: LibraryCounts? = null,
)
