package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Writes (or clears) the stored original resizable value. */
internal class SetResizableOriginalEdit(
    private val value: String?,
    private val repository: SettingsRepository,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        // Null removes the key instead of storing a value, so later reads find no original.
        if (value == null) preferences.remove(repository.resizableOriginalKey)
        else preferences[repository.resizableOriginalKey] = value
    }
}
