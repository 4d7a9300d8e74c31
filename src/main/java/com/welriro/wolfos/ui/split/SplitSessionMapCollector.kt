package com.welriro.wolfos.ui.split

import com.welriro.wolfos.data.split.SplitSession
import kotlinx.coroutines.flow.FlowCollector

private class SplitSessionMapCollector(
    private val collector: FlowCollector<SplitSession?>,
) : FlowCollector<SplitUiState> {
    /**
     * Forwards every state's session, null included, leaving the skipping to the downstream
     * collector.
     */
    override suspend fun emit(
        value: SplitUiState,
    ): Unit = collector.emit(value.session())
}
