/*
 * Builds an optional UpdateSnooze from each preference snapshot and forwards it, null included, to
 * the wrapped collector.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.data.update.UpdateSnooze
import kotlinx.coroutines.flow.FlowCollector

class UpdateSnoozeCollector(
    private val downstream: FlowCollector<UpdateSnooze?>,
    private val repository: SettingsRepository
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Both keys must be set: a stored version with no until value yields null, as does a
        // missing version.
        val snooze = value[repository.updateSnoozedVersionKey]
            ?.let { version ->
                val snoozedUntil = value[repository.updateSnoozedUntilKey] ?: return@let null
                UpdateSnooze(
                    version,
                    snoozedUntil
                )
            }
        // Null is emitted too, so collectors see a snooze being cleared.
        downstream.emit(snooze)
    }
}
