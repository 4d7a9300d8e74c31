package com.welriro.wolfos.data.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The settings file. The delegate gives one instance per process; opening a second DataStore on
 * this file name would fail.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
