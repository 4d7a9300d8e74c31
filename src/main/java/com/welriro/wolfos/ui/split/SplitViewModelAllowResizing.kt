package com.welriro.wolfos.ui.split

/** Asks the launcher to allow app resizing. */
private suspend fun allowLauncherResizing(model: SplitViewModel) {
    // Failures aren't caught here; they propagate to the caller.
    model.launcher.allowResizing()
}
