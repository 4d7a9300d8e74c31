package com.welriro.wolfos.ui.split

import android.util.Log

/**
 * Closes a pane: closes the app on its display, clears the runtime's surface and closes the
 * mirror pane.
 */
private suspend fun closePaneApp(
    model: SplitViewModel,
    packageName: String?,
    displayId: Int?,
    runtime: SplitViewModel.PaneRuntime?,
    paneId: Int,
) {
    if (packageName != null && displayId != null) {
        // A failed close is only logged, so the surface and the pane are still released.
        runCatching { model.launcher.closeApps(listOf(packageName), setOf(displayId)) }
            .onFailure { Log.w("SplitViewModel", "closing pane $paneId's app: ${it.message}") }
    }
    runtime?.surface = null
    runtime?.pane?.close()
}
