package com.welriro.wolfos.ui.split

import com.welriro.wolfos.core.model.CarApp
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class SplitAppsCollector(
    private val model: SplitViewModel,
) : FlowCollector<List<CarApp>?> {
    override suspend fun emit(
        value: List<CarApp>?,
    ) {
        // A null app list becomes empty, so the state's apps is never null.
        model._state.update { it.copy(apps = value ?: emptyList()) }
    }
}
