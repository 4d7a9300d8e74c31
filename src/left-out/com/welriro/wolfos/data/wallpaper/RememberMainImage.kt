/*
 * Stores the given image id under the repository's main-image key in mutable preferences.
 */
package com.welriro.wolfos.data.wallpaper

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun rememberMainImage(
    preferences: MutablePreferences,
    id: Int,
) {
    preferences[WallpaperRepository.KEY_MAIN_IMAGE_ID] = id
}
