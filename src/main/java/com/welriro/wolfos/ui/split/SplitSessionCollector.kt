package com.welriro.wolfos.ui.split

import com.welriro.wolfos.data.split.SplitSession
import kotlinx.coroutines.flow.FlowCollector

private class SplitSessionCollector(
    private val model: SplitViewModel,
) : FlowCollector<SplitSession?> {
    override suspend fun emit(
        value: SplitSession?,
    ) {
        // Persists only while the model is active, and a null session never overwrites the saved
        // one.
        if (model.active && value != null) {
            model.settings.setSplitSession(value)
        }
    }
}
