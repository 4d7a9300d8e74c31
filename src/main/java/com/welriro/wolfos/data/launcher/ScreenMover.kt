package com.welriro.wolfos.data.launcher

import android.content.Context
import android.util.Log
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.MoveOutcome
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Moves apps between screens with the privileged shell: `am display move-stack`
 * reparents a task onto another display, and `am task resize` fits it to that
 * display's size.
 */
class ScreenMover(
    private val context: Context,
    private val shell: PrivilegedShell,
    private val launcher: WindowLauncher,
    private val tasks: TaskQuery,
) {

    /**
     * Moves every movable task shown on [from] onto [to]. Nothing is done when [to]
     * is one of [from]'s own cells.
     */
    suspend fun bringHere(from: CarDisplay, to: CarDisplay): MoveOutcome = withContext(Dispatchers.IO) {
        // A target inside the source screen's own cells would move tasks onto a display they
        // already share.
        if (from.cells.contains(to.displayId)) return@withContext MoveOutcome.Empty
        // Connect only when not already connected; a failed connect reports no privilege rather
        // than a failure.
        if (!shell.isConnected && !shell.connect()) return@withContext MoveOutcome.NoPrivilege

        // Without a task dump nothing is known, so this fails with no app label.
        val raw = tasks.list() ?: return@withContext MoveOutcome.Failed()

        val packageManager = context.packageManager
        val movable = ScreenTasks.movableOn(
            raw, from.cells, from.displayId,
            context.packageName, from.screenId,
            packageManager::isSystemPackage,
        )
        if (movable.isEmpty()) return@withContext MoveOutcome.Empty

        val moved = mutableListOf<ScreenTask>()    // accepted the move (may still bounce back off `to`)
        val failed = mutableListOf<ScreenTask>()
        for (task in movable) {
            val result = shell.exec("am display move-stack ${task.taskId} ${to.displayId}")
            if (result?.success == true) {
                // A zero or negative size means the target's size is unknown, so the task keeps
                // its own size. The resize result is not checked and never counts against the
                // move.
                if (to.widthPx > 0 && to.heightPx > 0) {
                    // Fit the moved task to the target display's size.
                    shell.exec("am task resize ${task.taskId} 0 0 ${to.widthPx} ${to.heightPx}")
                }
                moved += task
            } else {
                Log.w(TAG, "bringHere: ${task.packageName} (task ${task.taskId}) would not come")
                failed += task
            }
        }

        // A task can accept the move and still end up elsewhere; check the fresh
        // dump and count any that are not on `to` as failed.
        val after = tasks.list()
        // If the second dump cannot be read, every accepted move is taken as final.
        if (after != null) {
            val nowHere = ScreenTasks.tasksOn(after, listOf(to.displayId)).map { it.taskId }.toSet()

            val bounced = moved.filter { it.taskId !in nowHere }
            if (bounced.isNotEmpty()) {
                Log.w(TAG, "bringHere: bounced back: ${bounced.map { it.packageName }}")
                moved.removeAll(bounced.toSet())
                failed += bounced
            }
        }

        for (task in moved) {
            // task.displayId is still the display the task came from, not `to`.
            launcher.followMovedTask(task.packageName, task.displayId, to)
        }

        if (moved.isEmpty()) {
            // failed cannot be empty here, because every movable task ends in moved or failed.
            return@withContext MoveOutcome.Failed(failed.map { label(it.packageName) }.distinct().firstOrNull())
        }

        // A package with several tasks is reported once.
        val labelled = moved.map { label(it.packageName) }.distinct()
        if (failed.isEmpty()) MoveOutcome.Moved(labelled)
        else MoveOutcome.Partial(labelled, failed.map { label(it.packageName) }.distinct())
    }

    /** The app's label, or [packageName] itself when it cannot be read. */
    private fun label(packageName: String): String = runCatching {
        val packageManager = context.packageManager
        packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
    }.getOrDefault(packageName)

    private companion object {
        const val TAG = "ScreenMover"
    }
}
