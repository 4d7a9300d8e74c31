package com.welriro.wolfos.ui.wallpaper

import androidx.compose.runtime.State

private suspend fun loadMoreLibraryWhenInSight(
    viewModel: WallpaperViewModel,
    endInSight: State<Boolean>,
    libraryState: State<WallpaperLibraryState>,
) {
    // Skipping while loadingMore is set or hasMore is false avoids redundant load requests.
    if (endInSight.value && libraryState.value.hasMore && !libraryState.value.loadingMore) {
        viewModel.loadMoreLibrary()
    }
}
