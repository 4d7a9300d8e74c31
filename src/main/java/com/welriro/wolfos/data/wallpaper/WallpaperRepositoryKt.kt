/*
 * Exposes the preferences DataStore named launcher_wallpapers as a Context extension; the delegate
 * creates it once and reuses it.
 */
@file:JvmName("WallpaperRepositoryKt")

package com.welriro.wolfos.data.wallpaper

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.wallpaperDataStore: DataStore<Preferences> by preferencesDataStore(name = "launcher_wallpapers")
