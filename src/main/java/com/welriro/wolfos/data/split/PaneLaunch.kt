package com.welriro.wolfos.data.split

import com.welriro.wolfos.core.model.CarApp

object PaneLaunch {
    /**
     * `--windowingMode 1` is WINDOWING_MODE_FULLSCREEN, so the launched activity fills its pane.
     * `am start` takes int window modes, so the literal is passed.
     */
    private const val WINDOWING_MODE_FULLSCREEN = 1

    /**
     * Builds the `am start` command that opens [app] on display [displayId].
     *
     * `-f 0x10000000` = FLAG_ACTIVITY_NEW_TASK, appended as its own space-separated argument.
     *
     * [alongsideItself] adds `--activity-multiple-task` (FLAG_ACTIVITY_MULTIPLE_TASK), so the same
     * app can be started in another task next to an existing one.
     */
    fun start(
        app: CarApp,
        displayId: Int,
        userId: Int?,
        alongsideItself: Boolean,
    ): String = buildString {
        // Every later part starts with its own space, so optional parts can be skipped without
        // leaving double spaces.
        append("am start")
        // launch as the given user when one is set
        if (userId != null) append(" --user $userId")
        // Single quotes keep the package/activity component as one shell word.
        append(" -n '${app.packageName}/${app.activityName}'")
        append(" --display $displayId")
        append(" --windowingMode $WINDOWING_MODE_FULLSCREEN")
        if (alongsideItself) append(" --activity-multiple-task")
        append(" -f 0x10000000")
    }
}
