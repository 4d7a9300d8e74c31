/*
 * Writes the config's encoded string under its own key, overwriting any value stored earlier for
 * that key.
 */
package com.welriro.wolfos.data.wallpaper

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey

import com.welriro.wolfos.core.model.WallpaperConfig

internal suspend fun persistWallpaper(
    preferences: MutablePreferences,
    config: WallpaperConfig,
    repository: WallpaperRepository,
) {
    preferences[stringPreferencesKey(config.key)] = repository.encode(config)
}
