/*
 * Removes the stored wallpaper for one display and target, locating it through the same string key
 * WallpaperConfig.keyOf builds. Removing a key that is absent leaves the preferences unchanged.
 */
package com.welriro.wolfos.data.wallpaper

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperTarget

internal suspend fun clearWallpaper(
    preferences: MutablePreferences,
    displayId: Int,
    target: WallpaperTarget,
) {
    preferences.remove(
        stringPreferencesKey(
            WallpaperConfig.keyOf(
                displayId = displayId,
                target = target,
            ),
        ),
    )
}
