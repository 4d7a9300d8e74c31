/*
 * Exposes one shared preferences DataStore, named engine_sound, on any Context.
 */
package com.welriro.wolfos.data.engine

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.engineSoundStore by preferencesDataStore(name = "engine_sound")
