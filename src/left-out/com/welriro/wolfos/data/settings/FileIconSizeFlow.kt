/*
 * Adapts a Preferences flow into a FileIconSize flow by handing every snapshot to a
 * FileIconSizeCollector, which holds the downstream collector and the repository.
 */
package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.Preferences
import com.welriro.wolfos.core.model.FileIconSize
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FileIconSizeFlow(
    private val flow: Flow<Preferences>,
    private val repository: SettingsRepository,
) : Flow<FileIconSize> {
    override suspend fun collect(collector: FlowCollector<FileIconSize>) {
        // Errors thrown upstream or inside the collector propagate to whoever called collect.
        flow.collect(FileIconSizeCollector(collector, repository))
    }
}
