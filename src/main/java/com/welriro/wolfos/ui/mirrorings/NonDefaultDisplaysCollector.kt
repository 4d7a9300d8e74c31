package com.welriro.wolfos.ui.mirrorings

import com.welriro.wolfos.core.model.CarDisplay
import kotlinx.coroutines.flow.FlowCollector

internal class NonDefaultDisplaysCollector(
    private val downstream: FlowCollector<List<CarDisplay>>,
) : FlowCollector<List<CarDisplay>> {
    override suspend fun emit(value: List<CarDisplay>) {
        // Emits an empty list when the only display is the default one.
        downstream.emit(value.filter { it.isDefault.not() })
    }
}
