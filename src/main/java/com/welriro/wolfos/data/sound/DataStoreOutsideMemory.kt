package com.welriro.wolfos.data.sound

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

/**
 * [OutsideMemory] persisted as one boolean DataStore key, so it survives restarts. Reads and
 * writes are wrapped in `runCatching` so a failing store never crashes the caller.
 */
class DataStoreOutsideMemory(
    context: Context,
) : OutsideMemory {

    private val store: DataStore<Preferences> = context.applicationContext.outsideSpeakerStore

    override suspend fun leftOn(): Boolean {
        // A missing key and a failed read both give false, the same as a first run.
        return runCatching { store.data.first()[LEFT_ON] }.getOrNull() ?: false
    }

    override suspend fun setLeftOn(on: Boolean) {
        runCatching {
            // A failed write is swallowed and the caller is not told, so the next read can return
            // the old state.
            store.edit { prefs -> prefs[LEFT_ON] = on }
        }
    }

    private companion object {
        /**
         * The stored key is "route_on". Renaming the string would drop what earlier launches
         * saved.
         */
        val LEFT_ON = booleanPreferencesKey("route_on")
    }
}
