package com.welriro.wolfos.ui.split

import android.util.Log
import android.view.Surface
import com.welriro.wolfos.data.split.PaneSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/** Creates the pane display on the mirror host for a freshly-bound surface and starts its app. */
private suspend fun createAndStartPane(
    model: SplitViewModel,
    runtime: SplitViewModel.PaneRuntime,
    paneId: Int,
    dpi: Int,
    size: PaneSize,
    surface: Surface,
) {
    val pane = withContext(Dispatchers.IO) {
        model.mirrorHost.createPane(surface, size.width, size.height, dpi)
    }
    // Cleared before the null check, so a failed create doesn't stay marked as creating.
    runtime.creating = false
    if (pane == null) {
        Log.w("SplitViewModel", "no pane display for pane $paneId")
        model.update(paneId) { it.copy(status = PaneStatus.UNAVAILABLE) }
        model._state.update { it.copy(ready = false) }
        return
    }
    runtime.pane = pane
    runtime.dpi = dpi
    // The throttle starts over from this pane's size.
    runtime.throttle.reset()
    runtime.throttle.offer(size)
    model._state.update { it.copy(ready = true) }
    model.update(paneId) { it.copy(displayId = pane.displayId, size = size) }
    // Starts the slot's app, if any, only once the display exists and its id is stored.
    model.slot(paneId)?.app?.let { model.start(paneId, it, pane.displayId) }
}
