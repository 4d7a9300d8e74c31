package com.welriro.wolfos.ui.wallpaper

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Whether the ambient feature supports each value of the upstream flow. */
internal class AmbientSupportFlow(
    private val upstream: Flow<Int>,
    private val model: WallpaperViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits one result per upstream id, in order; nothing runs until collected.
        upstream.collect { id -> collector.emit(model.ambient.supports(id)) }
    }
}
