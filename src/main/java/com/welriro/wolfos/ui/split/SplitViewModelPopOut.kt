package com.welriro.wolfos.ui.split

import com.welriro.wolfos.core.model.CarApp

/**
 * Pops a pane's app out of its display.
 *
 * @return null when the app has no task on the pane's display, otherwise the launcher's result of popping the task out.
 */
internal fun popOutApp(model: SplitViewModel, app: CarApp, slot: PaneSlot): Boolean? {
    // No task for the package on this display gives null, which is distinct from the launcher
    // returning false.
    val taskId = model.launcher.taskOn(app.packageName, slot.displayId) ?: return null
    return model.launcher.popOut(taskId)
}
