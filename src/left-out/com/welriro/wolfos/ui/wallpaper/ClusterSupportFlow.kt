package com.welriro.wolfos.ui.wallpaper

import kotlinx.coroutines.flow.Flow

/** Whether the cluster supports each value of the upstream flow. */
internal class ClusterSupportFlow(
    private val upstream: Flow<Int>,
    private val model: WallpaperViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        // Emits one result per upstream id, in order; nothing runs until collected.
        upstream.collect { id -> collector.emit(model.cluster.supports(id)) }
    }
}
