package com.welriro.wolfos.data.launcher

import android.content.Context
import android.os.Process
import android.util.Log
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.ClearOutcome
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Takes every app off a screen.
 *
 * Each movable task on the display's cells is removed with `am stack remove`; packages that are left
 * with no task afterwards are force-stopped.
 */
class ScreenCleaner(
    private val context: Context,
    private val shell: PrivilegedShell,
    private val launcher: WindowLauncher,
    private val tasks: TaskQuery,
) {
    suspend fun clear(display: CarDisplay): ClearOutcome = withContext(Dispatchers.IO) {
        // Connects only when not already connected; without a connection nothing is read or
        // removed.
        if (!shell.isConnected && !shell.connect()) return@withContext ClearOutcome.NoPrivilege

        // A failed read looks like an empty screen, and an empty screen looks like a clean one, so a
        // failed read is reported as a failure.
        val output = tasks.list() ?: return@withContext ClearOutcome.Failed(
            "the car would not say what is on the screen",
        )

        val windows = context.packageManager
        val isSystemApp: (String) -> Boolean = { windows.isSystemPackage(it) }

        val clearable =
            ScreenTasks.movableOn(output, display.cells, display.displayId, context.packageName, display.screenId, isSystemApp)

        // Our windows on these cells are forgotten whether or not anything gets removed.
        display.cells.forEach { launcher.forgetWindowsOn(it) }

        // Returned after the windows are forgotten, so an empty screen still drops them.
        if (clearable.isEmpty()) return@withContext ClearOutcome.Empty

        val removed = ArrayList<ScreenTask>()
        val failed = ArrayList<String>()

        for (task in clearable) {
            val result = shell.exec("am stack remove ${task.taskId}")
            if (result != null && result.success) {
                removed.add(task)
                continue
            }
            Log.w(TAG, "clear: ${task.packageName} (task ${task.taskId}) would not go")
            failed.add(task.packageName)
        }

        // Packages left without any task once the removals settle are stopped.
        if (removed.isNotEmpty()) silence(removed, isSystemApp)

        when {
            // Clearable was non-empty, so nothing removed means every task failed and failed holds
            // at least one package; the first one is reported.
            removed.isEmpty()   -> ClearOutcome.Failed(failed.firstOrNull())
            failed.isEmpty()    -> ClearOutcome.Cleared(removed.size)
            else                -> ClearOutcome.Partial(removed.size, failed.distinct())
        }
    }

    /**
     * Waits for the removals to settle, re-reads the task list and force-stops every package that
     * no longer has a task of its own.
     */
    private suspend fun silence(removed: List<ScreenTask>, isSystemApp: (String) -> Boolean) {
        delay(SETTLE_MS)

        // If the second read fails, nothing is stopped, and the outcome still reflects the
        // removals alone.
        val after = tasks.list() ?: return

        val myUid  = Process.myUid()
        // Android gives each user a block of PER_USER_RANGE UIDs, so UID 1010123 belongs to user
        // 10.
        val userId = myUid / PER_USER_RANGE

        for (task in ScreenTasks.orphansAfter(removed, after, isSystemApp)) {
            // Stopped for the task's own user, falling back to ours when it is unknown.
            val uid = task.userId ?: userId
            // A null result counts as not stopped, the same as an unsuccessful one.
            val ok = shell.exec("am force-stop --user $uid ${task.packageName}")?.success == true
            Log.i(TAG, "clear: ${task.packageName} had nothing left; stopped for user $uid: $ok")
        }
    }

    companion object {
        const val TAG = "ScreenCleaner"

        /** How long removals get to settle before the task list is read again. */
        const val SETTLE_MS   = 300L

        /** One Android user's worth of UIDs. */
        const val PER_USER_RANGE = 100_000

        fun isProtected(packageName: String): Boolean = ScreenTasks.isProtected(packageName)

        /**
         * Treats the display as its own single cell and no package as a system app.
         */
        fun clearableOn(output: String, displayId: Int, self: String): List<ScreenTask> =
            ScreenTasks.movableOn(output, listOf(displayId), displayId, self) { false }
    }
}
