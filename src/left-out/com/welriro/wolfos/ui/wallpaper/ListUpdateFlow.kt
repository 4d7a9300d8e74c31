package com.welriro.wolfos.ui.wallpaper

import kotlinx.coroutines.flow.Flow

/** Emits Unit for every list the upstream flow produces. */
internal class ListUpdateFlow(
    private val upstream: Flow<List<Any>>,
) : Flow<Unit> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Unit>) {
        // Fires even for empty or repeated lists; contents are ignored.
        upstream.collect { list -> collector.emit(Unit) }
    }
}
