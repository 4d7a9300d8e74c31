package com.welriro.wolfos.ui.split

import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.data.split.PaneSize
import com.welriro.wolfos.data.split.SplitLauncher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun startPane(
    runtime: SplitViewModel.PaneRuntime,
    model: SplitViewModel,
    slot: Int,
    app: CarApp,
    displayId: Int,
) {
    val outcome = withContext(Dispatchers.IO) {
        // Whether another pane already shows the same package
        val sameTwice = model._state.value.panes.any { it.paneId != slot && it.app?.packageName == app.packageName }
        // A slot with no source size is placed at 0 by 0.
        val size = model.slot(slot)?.source ?: PaneSize(0, 0)
        model.launcher.place(app, displayId, size.width, size.height, sameTwice)
    }
    // Cleared whether placement failed or succeeded.
    runtime.starting = false

    val refused = outcome == SplitLauncher.Placement.FAILED
    model.update(slot) { it.copy(status = if (refused) PaneStatus.REFUSED else PaneStatus.LIVE) }
    // Pinning is ensured only for a live pane, never for a refused one.
    if (!refused) model.ensurePinning()
}
