package com.welriro.wolfos.ui.mirrorings

import com.welriro.wolfos.core.model.CarDisplay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** The upstream display lists with the default display filtered out. */
internal class NonDefaultDisplaysFlow(
    private val upstream: Flow<List<CarDisplay>>,
) : Flow<List<CarDisplay>> {
    /**
     * Each upstream list is filtered on its own, and the remaining displays keep their order.
     */
    override suspend fun collect(collector: FlowCollector<List<CarDisplay>>) {
        upstream.collect(NonDefaultDisplaysCollector(collector))
    }
}
