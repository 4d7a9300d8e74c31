package com.welriro.wolfos.data.split

import android.util.Log
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.data.launcher.ScreenTasks
import com.welriro.wolfos.data.launcher.TaskQuery
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Places apps on pane displays through the privileged shell, keeps them there, and closes them again.
 *
 * It does not know what a split is: it gets an app and a display and makes them true.
 */
class SplitLauncher(
  private val shell: PrivilegedShell,
  private val tasks: TaskQuery,
  private val settings: SettingsRepository,
) {

  @Volatile
  private var changedResizable = false

  /** The outcome of a placement, returned to the caller. */
  enum class Placement {
    /** The app was already running on another display, and it was moved onto the pane live. */
    MOVED_LIVE,

    /** The app was started onto the pane. */
    STARTED,

    /** The app could not be started on the pane. */
    FAILED,
  }

  /** One app that must be pinned to one pane, and the display and size it belongs at. */
  data class PinTarget(
    val paneId: Int,
    val packageName: String,
    val displayId: Int,
    val width: Int,
    val height: Int,
  )

  /**
   * Put [app] on [displayId] (and size it there to [width]x[height] when known).
   *
   * Unless [alongsideItself] is on, tasks of the app running on other displays are first moved onto
   * the pane. If a move is confirmed, the app counts as moved live; otherwise it is launched fresh on
   * the pane.
   */
  fun place(
    app: CarApp,
    displayId: Int,
    width: Int,
    height: Int,
    alongsideItself: Boolean,
  ): Placement {
    val userId = shell.currentUserId()

    if (!alongsideItself) {
      val onOtherDisplay =
        tasks.list()?.let { pipsOf(it, app.packageName, userId) }
          ?.filter { it.displayId != displayId }.orEmpty()
      for (pip in onOtherDisplay) {
        Log.d(TAG, "${app.packageName} is open on ${pip.displayId}; moving task ${pip.taskId} onto pane $displayId")
        val moved = shell.exec("am display move-stack ${pip.taskId} $displayId")
        // A move that fails goes on to the next off-pane task. Only when no task both moves and
        // stays does the app get launched fresh.
        if (moved?.success != true) continue
        // Give the moved task the pane's size.
        if (width > 0 && height > 0) {
          shell.exec("am task resize ${pip.taskId} 0 0 $width $height")
        }
        // Ask again, and believe the answer; a failed query counts as success.
        val onPane = tasks.list()?.let { pipsOf(it, app.packageName, userId) }
        // The `!= false` test is what lets a null answer (a failed query) count as MOVED_LIVE;
        // only a confirmed absence from the pane goes on.
        if (onPane?.any { it.displayId == displayId } != false) return Placement.MOVED_LIVE
        Log.w(TAG, "${app.packageName} would not stay on pane $displayId; starting it instead")
      }
    }

    return if (launch(app, displayId, userId, alongsideItself)) Placement.STARTED else Placement.FAILED
  }

  /** Start [app] on [displayId]. True if the command succeeded and reported no error. */
  private fun launch(app: CarApp, displayId: Int, userId: Int?, alongsideItself: Boolean): Boolean {
    val result = shell.exec(PaneLaunch.start(app, displayId, userId, alongsideItself), LAUNCH_TIMEOUT_MS)
    // The shell can exit successfully and still print an error, so the output is checked too.
    val ok = result?.success == true && result.output.contains(AM_ERROR).not()
    if (!ok) Log.w(TAG, "launching ${app.packageName} on display $displayId: ${result?.output?.trim()}")
    return ok
  }

  /**
   * Keep every pane's apps on the panes, for as long as the caller's coroutine is active and [targets]
   * is not empty.
   *
   * Each sweep finds any target's task that is on a display none of the panes are using, and moves it
   * back to its pane. [policies] holds one [PinPolicy] per pane; when it reports a bounce, the target
   * is handed to [onRefused]. [targets] is asked for the live list every sweep.
   */
  suspend fun pin(
    targets: () -> List<PinTarget>,
    policies: MutableMap<Int, PinPolicy>,
    onRefused: (PinTarget) -> Unit,
  ) {
    val userId = shell.currentUserId()
    // A warmed task query allows the shorter sweep interval.
    val snappy = tasks.warm()
    while (coroutineContext.isActive) {
      val active = targets()
      if (active.isEmpty()) return
      val windows = tasks.list()
      // A failed query is not an empty screen: skip the round instead.
      if (windows != null) {
        val panes = active.map { it.displayId }.toSet()
        for (pane in active) {
          // Tasks on any active pane are left alone, even a pane that isn't this target's, so two
          // targets never pull each other's task back and forth.
          val offPane = pipsOf(windows, pane.packageName, userId).filter { it.displayId !in panes }
          if (offPane.isEmpty()) continue
          for (pip in offPane) {
            Log.d(TAG, "${pane.packageName} left for ${pip.displayId}; moving task ${pip.taskId} back to pane ${pane.displayId}")
            shell.exec("am display move-stack ${pip.taskId} ${pane.displayId}")
            if (pane.width > 0 && pane.height > 0) {
              shell.exec("am task resize ${pip.taskId} 0 0 ${pane.width} ${pane.height}")
            }
          }
          // Count the escape regardless of what the move reported.
          if (policies.getOrPut(pane.paneId) { PinPolicy() }.bounced()) {
            Log.w(TAG, "${pane.packageName} keeps leaving pane ${pane.displayId}; giving it up")
            onRefused(pane)
          }
        }
      }
      // The wait also happens after a failed query, so a broken query never spins the loop.
      delay(if (snappy) PIN_HOST_MS else PIN_SHELL_MS)
    }
  }

  /** The id of the first running task of [packageName] on [displayId], for any user. */
  fun taskOn(packageName: String, displayId: Int): Int? {
    val windows = tasks.list() ?: return null
    return pipsOf(windows, packageName, userId = null).firstOrNull { it.displayId == displayId }?.taskId
  }

  /**
   * Close [packages] now that their split is coming down.
   *
   * Their tasks on [paneDisplays] are removed one by one, since some apps run two tasks at once. After
   * a short settle, every package that no longer has a task anywhere is force-stopped.
   */
  suspend fun closeApps(packages: Collection<String>, paneDisplays: Set<Int>) {
    val wanted = packages.distinct()
    if (wanted.isEmpty()) return
    val userId = shell.currentUserId()
    val windows = tasks.list()
    if (windows != null) {
      for (pkg in wanted) {
        for (pip in pipsOf(windows, pkg, userId).filter { it.displayId in paneDisplays }) {
          val removed = shell.exec("am stack remove ${pip.taskId}")?.success == true
          if (!removed) Log.w(TAG, "$pkg (task ${pip.taskId}) would not leave its pane")
        }
      }
    }
    // Give the removals a moment, then look again with the display ignored.
    delay(CLOSE_SETTLE_MS)
    val settled = tasks.list()
    for (pkg in wanted) {
      // A failed query counts as no tasks left, so every package is force-stopped then.
      if (settled != null && pipsOf(settled, pkg, userId).isNotEmpty()) continue
      // With no known user, the stop is not scoped to one user.
      val scope = if (userId != null) "--user $userId " else ""
      val stopped = shell.exec("am force-stop $scope$pkg")?.success == true
      Log.i(TAG, "closed $pkg with the split; stopped: $stopped")
    }
  }

  /** Move [taskId] onto the main display. True if the command succeeded. */
  fun popOut(taskId: Int): Boolean =
    shell.exec("am display move-stack $taskId $MAIN_DISPLAY")?.success == true

  /**
   * Make every app resizable, and remember what the setting was before.
   *
   * The remembered value is stored in [settings], so a later run can put it back.
   */
  suspend fun allowResizing() {
    if (changedResizable) return
    // A value stored by an earlier run is kept rather than read again, so the setting as first
    // found survives. A read after our own change would only see "1".
    val original = settings.resizableOriginal.first() ?: run {
      // Null means we have not read it yet. An absent setting is remembered as an empty string.
      val read = shell.exec("settings get global $RESIZABLE")?.output?.trim().orEmpty()
      settings.setResizableOriginal(read)
      read
    }
    changedResizable = true

    // When it was already "1", nothing is written; restoreGlobals then writes nothing either.
    if (original != "1") {
      shell.exec("settings put global $RESIZABLE 1")
      Log.i(TAG, "$RESIZABLE was '$original', now 1")
    }
  }

  /** Put force-resizable back exactly as it was found, and forget that we changed it. */
  suspend fun restoreGlobals() {
    val original = settings.resizableOriginal.first() ?: return
    changedResizable = false

    if (original != "1") {
      // The `settings` tool prints "null" for an unset key. Both that and an empty read mean the
      // key was absent, so it is deleted rather than set.
      if (original.isEmpty() || original == "null") {
        shell.exec("settings delete global $RESIZABLE")
      } else {
        shell.exec("settings put global $RESIZABLE $original")
      }
    }
    // Clearing this is what stops restoreLeftover from restoring again on the next start.
    settings.setResizableOriginal(null)
    Log.i(TAG, "$RESIZABLE back to '$original'")
  }

  /** Put the setting back from a previous run, if it was left changed. */
  suspend fun restoreLeftover() {
    // Skipped when this process made the change itself, so a live change is not undone under
    // running panes.
    if (changedResizable) return
    settings.resizableOriginal.first() ?: return
    Log.i(TAG, "$RESIZABLE was left changed by an earlier run; restoring it")
    restoreGlobals()
  }

  private fun pipsOf(output: String, pkg: String, userId: Int?) =
    ScreenTasks.tasksOn(output, null).filter {
      // A null userId matches every user, and a task with no user id matches any requested user.
      it.packageName == pkg && (userId == null || it.userId == null || it.userId == userId)
    }

  private companion object {
    private const val TAG = "SplitLauncher"

    private const val RESIZABLE = "force_resizable_activities"
    private const val AM_ERROR = "Error"
    private const val MAIN_DISPLAY = 0

    private const val LAUNCH_TIMEOUT_MS = 8_000L

    private const val PIN_HOST_MS = 1_000L
    private const val PIN_SHELL_MS = 1_500L

    private const val CLOSE_SETTLE_MS = 300L
  }
}
