/*
 * Exposes a preferences DataStore named saved_wallpapers on any Context through the library's
 * property delegate, for use within this module.
 */
package com.welriro.wolfos.data.wallpaper

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.savedWallpaperStore: DataStore<Preferences> by preferencesDataStore(name = "saved_wallpapers")
