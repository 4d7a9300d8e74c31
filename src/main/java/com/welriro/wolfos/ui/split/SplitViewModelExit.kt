package com.welriro.wolfos.ui.split

import android.util.Log

import com.welriro.wolfos.data.split.SplitSession

import kotlinx.coroutines.Job

/**
 * Tears the split down:
 *  1. waits for the previous job to finish,
 *  2. persists the session, if there is one, ignoring failures,
 *  3. closes the split's apps on its displays, logging a failure,
 *  4. clears each closing pane's surface and closes its mirror pane,
 * and finally restores the global values through the launcher.
 */
internal suspend fun exitSplit(
    previous: Job?,
    session: SplitSession?,
    closing: List<SplitViewModel.PaneRuntime>,
    model: SplitViewModel,
    packages: List<String>,
    displays: Set<Int>,
) {
    // Joins the previous job first, so its work finishes before the session is saved and the apps
    // are closed.
    previous?.join()
    if (session != null) runCatching { model.settings.setSplitSession(session) }
    // A failure here is only logged, so the surfaces are still cleared and the globals restored.
    runCatching { model.launcher.closeApps(packages, displays) }
        .onFailure { Log.w("SplitViewModel", "closing the split's apps: ${it.message}") }
    for (runtime in closing) {
        runtime.surface = null
        runtime.pane?.close()
    }
    model.launcher.restoreGlobals()
}
