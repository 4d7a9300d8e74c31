package com.welriro.wolfos.ui.split

import com.welriro.wolfos.data.split.SplitSession
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps upstream UI states to sessions; each collection starts its own upstream collection.
 */
private class SplitSessionFlow(
    private val upstream: Flow<SplitUiState>,
) : Flow<SplitSession?> {
    override suspend fun collect(collector: FlowCollector<SplitSession?>) {
        upstream.collect(SplitSessionMapCollector(collector))
    }
}
