package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Stamps the connect bookkeeping: adbd pid (or null clears it), time, and
 *  an optional autostart verdict. */
internal class RecordConnectEdit(
    private val adbdPid: Int?,
    private val repository: SettingsRepository,
    private val at: Long,
    private val verdict: String?,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        if (adbdPid != null) preferences[repository.lastAdbdPidKey] = adbdPid
        else preferences.remove(repository.lastAdbdPidKey)
        preferences[repository.lastConnectAtKey] = at
        // A null verdict leaves any stored verdict as it was, whereas a null pid removes the
        // stored pid.
        verdict?.let { preferences[repository.autostartVerdictKey] = it }
    }
}
