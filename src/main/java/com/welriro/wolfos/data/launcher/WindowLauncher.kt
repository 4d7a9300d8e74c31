package com.welriro.wolfos.data.launcher

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log
import android.view.Display

import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.LauncherCapabilities
import com.welriro.wolfos.core.model.RunningWindow
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.data.ambient.DriverClusterController
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.split.SplitLauncher

import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Launches apps onto the car's displays, including the instrument cluster, fullscreen or
 * windowed, and tracks the windows it started.
 *
 * Where the privileged shell is connected, tasks are placed and moved with
 * `am display move-stack <taskId> <displayId>`.
 */
class WindowLauncher(
    private val context: Context,
    private val adb: PrivilegedShell,
    private val tasks: TaskQuery,
    private val split: SplitLauncher,
    /** Routes launches onto the instrument cluster. */
    private val cluster: DriverClusterController,
) {
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    private val overlayManager = WindowOverlayManager(context)
    private val handler = Handler(Looper.getMainLooper())

    /** Custom bounds saved by dragging the overlay bar, keyed by instanceId. */
    private val customBounds = mutableMapOf<String, Rect>()

    /** Retries our tasks landing where we did not mean them to, see [keepOnDisplay]. */
    private val follower = Executors.newSingleThreadExecutor()

    private val _runningWindows = MutableStateFlow<List<RunningWindow>>(emptyList())
    val runningWindows: StateFlow<List<RunningWindow>> = _runningWindows.asStateFlow()

    /** Whether the privileged shell is up, so the UI can offer to connect it. */
    val shellConnected: Boolean get() = adb.isConnected

    fun capabilities(): LauncherCapabilities {
        // Multi-display means more than one valid display.
        val multi = displayManager.displays.count { it.isValid } > 1
        val freeform = context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_FREEFORM_WINDOW_MANAGEMENT)
        return LauncherCapabilities(
            multiDisplay = multi,
            freeformWindows = freeform,
            manageOtherWindows = holdsWindowManagementPrivilege() || adb.isConnected,
        )
    }

    fun launch(app: CarApp, display: CarDisplay, mode: WindowMode): LaunchResult {
        // Cluster launches go through the cluster's screen.
        if (cluster.isClusterDisplay(display.displayId)) {
            // A null result means the cluster has no open screen, so the app is launched onto the
            // cluster display itself.
            launchOnClusterScreen(app, display)?.let { return it }
        }

        val earlier = tasksOf(app, display)
        val result = startApp(app, display, mode)
        if (result is LaunchResult.Success) {
            // The user is null for our own user, so only other users' windows carry one.
            recordWindow(app, display.displayId, mode, otherUser(display))
            keepOnDisplay(app, display, mode, earlier)
            if (mode == WindowMode.WINDOWED) {
                // The overlay is posted on the main looper after OVERLAY_DELAY_MS so the window
                // exists before it is drawn.
                handler.postDelayed({
                    showOverlay(instanceId(app, display.displayId), app.label, display)
                    if (display.displayId == Display.DEFAULT_DISPLAY) bringLauncherToFront()
                }, OVERLAY_DELAY_MS)
            }
        }
        return result
    }

    fun setMode(window: RunningWindow, mode: WindowMode): LaunchResult {
        val display = displayFor(window.displayId, window.userId)
        val result = startApp(window.app, display, mode)
        if (result is LaunchResult.Success) {
            _runningWindows.update { windows ->
                windows.map {
                    if (it.instanceId == window.instanceId) {
                        it.copy(mode = mode, minimized = false)
                    } else {
                        it
                    }
                }
            }
            if (mode == WindowMode.WINDOWED) {
                showOverlay(window.instanceId, window.app.label, display)
            } else {
                overlayManager.hide(window.instanceId)
                // Leaving windowed mode drops the dragged bounds, so the next windowed launch
                // opens at the default size.
                customBounds.remove(window.instanceId)
            }
        }
        return result
    }

    fun bringToFront(window: RunningWindow): LaunchResult {
        val display = displayFor(window.displayId, window.userId)
        // Cluster windows are brought forward by placing them on the cluster again.
        if (cluster.isClusterDisplay(window.displayId)) {
            launchOnClusterScreen(window.app, display)?.let { return it }
        }
        // The saved bounds are passed explicitly, and bringToFront = true keeps the existing task.
        val result = startApp(
            window.app, display, window.mode,
            customBounds[window.instanceId], bringToFront = true,
        )
        if (result is LaunchResult.Success) {
            _runningWindows.update { windows ->
                windows.map {
                    if (it.instanceId == window.instanceId) it.copy(minimized = false) else it
                }
            }
            if (window.mode == WindowMode.WINDOWED) {
                showOverlay(window.instanceId, window.app.label, display)
            }
        }
        return result
    }

    fun moveToDisplay(window: RunningWindow, target: CarDisplay): LaunchResult {
        // The window's own task is the one that moves, so it is not among those left in place.
        val earlier = tasksOf(window.app, target)
            .filter { it.displayId != appDisplayOf(window.displayId) }
        val result = startApp(window.app, target, window.mode)
        if (result is LaunchResult.Success) {
            keepOnDisplay(window.app, target, window.mode, earlier)
            retrack(window, target, userId = otherUser(target))
        }
        return result
    }

    /**
     * Sends the task of ours in front of [sourceDisplayId] to [target], moving the task
     * itself rather than launching a copy. Any other task stays behind.
     */
    fun sendToDisplay(sourceDisplayId: Int, target: CarDisplay): LaunchResult {
        // Sending a window to the display it is already on does nothing and counts as success.
        if (target.displayId == sourceDisplayId) return LaunchResult.Success

        // In front of [sourceDisplayId] is whatever we last launched onto it.
        val window = frontWindowOn(sourceDisplayId) ?: run {
            Log.d(TAG, "sendToDisplay: nothing of ours in front of display $sourceDisplayId")
            return LaunchResult.Failed()
        }
        // The shell check comes after the lookup, so having nothing of ours in front is reported
        // as Failed even without the shell.
        if (!adb.isConnected) return LaunchResult.PrivilegeRequired

        val tasksDump = tasks.list() ?: return LaunchResult.Failed()
        // A cluster window's task sits on the cluster's screen, see [appDisplayOf].
        val appDisplay = appDisplayOf(sourceDisplayId)
        val task = findTasks(tasksDump, window.app.packageName, window.userId)
            .firstOrNull { it.displayId == appDisplay }
            // Otherwise one on the tracked display itself.
            ?: findTasks(tasksDump, window.app.packageName, window.userId)
                .firstOrNull { it.displayId == sourceDisplayId }
            ?: run {
                Log.w(TAG, "sendToDisplay: no task of ${window.app.packageName} on $appDisplay")
                return LaunchResult.Failed()
            }

        // For the cluster, the task goes onto the cluster's screen.
        val placedOn = clusterScreenFor(target, window.userId) ?: target

        Log.d(TAG, "sendToDisplay: ${window.app.packageName} task ${task.taskId} " +
            "${task.displayId} -> ${placedOn.displayId}")
        val moved = adb.exec("am display move-stack ${task.taskId} ${placedOn.displayId}")
        if (moved == null || !moved.success || moved.output.contains(AM_ERROR)) {
            Log.w(TAG, "sendToDisplay: moving task ${task.taskId} failed: ${moved?.output?.trim()}")
            return LaunchResult.Failed()
        }
        // Fill a cluster screen; otherwise keep the mode the window had.
        val mode = if (placedOn !== target) WindowMode.FULLSCREEN else window.mode
        if (mode == WindowMode.FULLSCREEN) {
            adb.exec("am task resize ${task.taskId} 0 0 ${placedOn.widthPx} ${placedOn.heightPx}")
        }

        // Every other task of the package stays where it is.
        val earlier = findTasks(tasksDump, window.app.packageName, null)
            .filter { it.taskId != task.taskId }
        keepOnDisplay(window.app, placedOn, mode, earlier)
        // The window stays tracked under the cluster display, not the screen it was placed on,
        // matching launchOnClusterScreen.
        retrack(window.copy(mode = mode), target, window.userId)
        return LaunchResult.Success
    }

    /**
     * Places [app] on the cluster's screen.
     *
     * Returns null when there is no such screen, so the app goes onto [display] itself.
     */
    private fun launchOnClusterScreen(app: CarApp, display: CarDisplay): LaunchResult? {
        val screen = clusterScreenFor(display, userId = null)
        if (screen == null) {
            Log.w(TAG, "no cluster screen; ${app.packageName} goes onto display ${display.displayId}")
            return null
        }
        val earlier = tasksOf(app, screen)
        val result = split.place(app, screen.displayId, screen.widthPx, screen.heightPx, false)
        Log.d(TAG, "cluster screen ${screen.displayId}: ${app.packageName} $result")
        if (result == SplitLauncher.Placement.FAILED) return LaunchResult.Failed()
        // Tracked under the cluster, not the screen it happened to start on.
        recordWindow(app, display.displayId, WindowMode.FULLSCREEN, userId = null)
        keepOnDisplay(app, screen, WindowMode.FULLSCREEN, earlier)
        return LaunchResult.Success
    }

    /**
     * The cluster's open screen as a [CarDisplay], or null when [display] is not the
     * cluster or no screen is open.
     */
    private fun clusterScreenFor(display: CarDisplay, userId: Int?): CarDisplay? {
        if (!cluster.isClusterDisplay(display.displayId)) return null
        val screen = cluster.openScreen() ?: return null
        // Without a given user the screen is tagged with our own, so keepOnDisplay only moves our
        // user's tasks onto it.
        return displayFor(screen, userId ?: ownUserId)
    }

    /** Where [displayId]'s tasks are keyed: the cluster's screen, else itself. */
    private fun appDisplayOf(displayId: Int): Int =
        if (cluster.isClusterDisplay(displayId)) cluster.screenId() ?: displayId else displayId

    /** The last visible window we launched onto [displayId]. */
    private fun frontWindowOn(displayId: Int): RunningWindow? =
        _runningWindows.value
            .filter { it.displayId == displayId && !it.minimized }
            .maxByOrNull { it.launchedAt }

    /** Re-records [window] as living on [target], moving its overlay along. */
    private fun retrack(window: RunningWindow, target: CarDisplay, userId: Int?) {
        overlayManager.hide(window.instanceId)
        // Custom bounds belonged to the old display and are not carried over.
        customBounds.remove(window.instanceId)
        val instanceId = instanceId(window.app, target.displayId)
        _runningWindows.update { windows ->
            windows
                .filterNot { it.instanceId == window.instanceId || it.instanceId == instanceId }
                .plus(window.copy(
                    instanceId = instanceId,
                    displayId = target.displayId,
                    minimized = false,
                    userId = userId,
                ))
        }
        if (window.mode == WindowMode.WINDOWED) showOverlay(instanceId, window.app.label, target)
    }

    fun minimize(window: RunningWindow): LaunchResult {
        _runningWindows.update { windows ->
            windows.map {
                if (it.instanceId == window.instanceId) it.copy(minimized = true) else it
            }
        }
        // Only our tracking and the overlay change here. The app's task is left as it is.
        overlayManager.hide(window.instanceId)
        if (window.displayId == Display.DEFAULT_DISPLAY) bringLauncherToFront()
        return LaunchResult.Success
    }

    /** Copies [window]'s app onto the default display, leaving it where it is. */
    fun mirror(window: RunningWindow): LaunchResult {
        // A window already on the default display is not copied, and the call counts as success.
        if (window.displayId == Display.DEFAULT_DISPLAY) return LaunchResult.Success
        val display = displayFor(Display.DEFAULT_DISPLAY)
        val result = startApp(window.app, display, window.mode)
        if (result is LaunchResult.Success) {
            recordWindow(window.app, Display.DEFAULT_DISPLAY, window.mode, userId = null)
            if (window.mode == WindowMode.WINDOWED) {
                showOverlay(instanceId(window.app, Display.DEFAULT_DISPLAY), window.app.label, display)
                bringLauncherToFront()
            }
        }
        return result
    }

    fun close(window: RunningWindow): LaunchResult {
        overlayManager.hide(window.instanceId)
        customBounds.remove(window.instanceId)
        // Tracking is dropped before the force-stop, so the window leaves the list even when
        // PrivilegeRequired is returned.
        _runningWindows.update { windows -> windows.filterNot { it.instanceId == window.instanceId } }
        // Closing means force-stopping the whole package.
        return if (tryForceStop(window.app.packageName)) LaunchResult.Success
        else LaunchResult.PrivilegeRequired
    }

    /**
     * Re-tracks our window of [packageName] that was moved from [fromDisplayId] to [target].
     * A move from the cluster's screen counts as one from the cluster.
     */
    fun followMovedTask(packageName: String, fromDisplayId: Int, target: CarDisplay) {
        // A move from the cluster's screen is looked up under the cluster display, where
        // launchOnClusterScreen recorded it.
        val trackedFrom = if (cluster.screenId() == fromDisplayId) {
            cluster.clusterDisplayId() ?: fromDisplayId
        } else {
            fromDisplayId
        }
        // Only the first window of the package on that display is re-tracked.
        val window = _runningWindows.value.firstOrNull {
            it.app.packageName == packageName && it.displayId == trackedFrom
        } ?: return
        retrack(window, target, userId = window.userId)
    }

    /**
     * What is already on [displays], across every user.
     *
     * Falls back to the recently used apps when the task list is unavailable, and
     * returns null when those are unavailable as well.
     */
    suspend fun windowsOnCar(
        displays: List<CarDisplay>,
        appFor: (String) -> CarApp?,
    ): List<RunningWindow>? = withContext(Dispatchers.IO) {
        val tasksDump = tasks.list()
            // No task list: fall back to the recently used apps.
            ?: return@withContext recentWindows(appFor)
        allowUsageHistory()
        val systemPackages = context.packageManager
        // Numbering counts down from -1, so every window gets its own launchedAt and each is older
        // than any launch we record.
        var nextSeq = 0L

        displays.flatMap { display ->
            val onDisplay = ScreenTasks.movableOn(
                tasksDump, display.cells, display.displayId, context.packageName,
                display.screenId,
            ) { systemPackages.isSystemPackage(it) }
            // Reversed, so the last listed task of a package wins.
            onDisplay.asReversed().distinctBy { it.packageName }.mapNotNull { task ->
                val app = appFor(task.packageName) ?: return@mapNotNull null
                // Count down so each window gets its own launchedAt.
                RunningWindow(
                    instanceId = instanceId(app, display.displayId),
                    app = app,
                    displayId = display.displayId,
                    mode = WindowMode.FULLSCREEN,
                    minimized = false,
                    launchedAt = -(++nextSeq),
                    // Only set when it is someone else's.
                    userId = task.userId?.takeIf { it != ownUserId },
                )
            }
        }
    }

    /** Tries the shell again and reports whether it took. */
    suspend fun reconnectShell(): Boolean = adb.connect()

    /** What ran recently, newest first, for when nothing can be seen on the car. */
    private fun recentWindows(appFor: (String) -> CarApp?): List<RunningWindow>? {
        val recent = recentApps.lastUsed(RECENT_WINDOW_MS) ?: return null

        return recent.entries
            .filterNot { it.key == context.packageName || ScreenTasks.isProtected(it.key) }
            .sortedByDescending { it.value }
            .mapNotNull { (packageName, lastUsed) ->
                val app = appFor(packageName) ?: return@mapNotNull null
                RunningWindow(
                    instanceId = "${app.id}#recent",
                    app = app,
                    // We did not put it there and cannot say where it is.
                    displayId = Display.DEFAULT_DISPLAY,
                    mode = WindowMode.FULLSCREEN,
                    minimized = false,
                    launchedAt = lastUsed,
                    recentOnly = true,
                )
            }
            .take(RECENT_LIMIT)
    }

    /** Asks the shell once to grant us usage access. No-op afterwards. */
    private fun allowUsageHistory() {
        if (usageAccessAsked || recentApps.hasAccess()) return
        // The flag is set before the shell runs, so a grant that fails is not asked for again.
        usageAccessAsked = true

        val granted = adb.exec(RecentApps.grantCommand(ownUserId, context.packageName))?.success
        Log.d(TAG, "usage access for the open apps panel: $granted")
    }

    /**
     * Volatile because windowsOnCar reaches this from the IO dispatcher.
     */
    @Volatile
    private var usageAccessAsked = false

    private val recentApps = RecentApps(context)

    /** Our own user id. */
    private val ownUserId: Int = Process.myUid() / PER_USER_RANGE

    /** Forgets the windows tracked on [displayId] and hides their overlays. */
    fun forgetWindowsOn(displayId: Int) {
        _runningWindows.update { windows ->
            windows.filterNot {
                if (it.displayId == displayId) {
                    overlayManager.hide(it.instanceId)
                    customBounds.remove(it.instanceId)
                    true
                } else {
                    false
                }
            }
        }
    }

    private fun startApp(app: CarApp, display: CarDisplay, mode: WindowMode): LaunchResult {
        val customBounds = customBounds[instanceId(app, display.displayId)]
        return startApp(app, display, mode, customBounds, bringToFront = false)
    }

    private fun startApp(
        app: CarApp,
        display: CarDisplay,
        mode: WindowMode,
        customBounds: Rect?,
        bringToFront: Boolean,
    ): LaunchResult {
        // Another user's display goes through the shell, see [startAsUser].
        otherUser(display)?.let { userId -> return startAsUser(app, display, mode, userId) }

        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app.packageName, app.activityName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // A windowed launch asks for a new task. Bringing a window to front leaves the flag off,
        // so the existing task is reused.
        if (mode == WindowMode.WINDOWED && !bringToFront) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        }

        val options = ActivityOptions.makeBasic().apply {
            // This is what actually places the app on the target display.
            setLaunchDisplayId(display.displayId)
            applyMode(this, mode, display, customBounds)
        }

        android.util.Log.d(TAG, "startApp: pkg=${app.packageName} displayId=${display.displayId} mode=$mode bounds=${customBounds ?: "default"}")
        return try {
            context.startActivity(intent, options.toBundle())
            android.util.Log.d(TAG, "startApp: SUCCESS on displayId=${display.displayId}")
            LaunchResult.Success
        } catch (e: SecurityException) {
            android.util.Log.w(TAG, "startApp: SecurityException on displayId=${display.displayId}: ${e.message}")
            // Without the permission we fall back to the shell's `am`.
            if (launchViaAdb(app, display, mode)) {
                android.util.Log.d(TAG, "startApp: recovered via adb on displayId=${display.displayId}")
                LaunchResult.Success
            } else {
                LaunchResult.PrivilegeRequired
            }
        } catch (e: Throwable) {
            android.util.Log.e(TAG, "startApp: FAILED on displayId=${display.displayId}", e)
            LaunchResult.Failed(e)
        }
    }

    /**
     * [app]'s tasks before a launch onto [display], which [keepOnDisplay] then leaves where they
     * are; none when it will not police [display].
     */
    private fun tasksOf(app: CarApp, display: CarDisplay): List<TaskPlacement> {
        if (display.displayId == Display.DEFAULT_DISPLAY || !adb.isConnected) return emptyList()
        return tasks.list()?.let { findTasks(it, app.packageName, null) }.orEmpty()
    }

    /**
     * Moves [app]'s tasks that landed off [display] back onto it, checking again for
     * [FOLLOW_MS] on a background thread. Each task is moved at most [MOVE_ATTEMPTS] times.
     * A task still where it was in [earlier] is another copy, and stays.
     */
    private fun keepOnDisplay(
        app: CarApp,
        display: CarDisplay,
        mode: WindowMode,
        earlier: List<TaskPlacement>,
    ) {
        // The default display is never policed, and nothing is done without the shell.
        if (display.displayId == Display.DEFAULT_DISPLAY) return
        if (!adb.isConnected) return
        // The executor has one thread, so a later follow-up waits behind any earlier loop that is
        // still running. Its deadline is taken when it starts running, not when it was queued.
        follower.execute {
            val deadline = SystemClock.elapsedRealtime() + FOLLOW_MS
            val movedTimes = mutableMapOf<Int, Int>()
            while (SystemClock.elapsedRealtime() < deadline) {
                // The sleep comes before each check to give the launch time to settle. With 8000
                // ms and 700 ms pauses that is at most about 11 checks.
                Thread.sleep(TASK_SETTLE_MS)
                // When the task list cannot be read, this follow-up ends at once.
                val dump = tasks.list() ?: return@execute
                // A null display user matches tasks of every user.
                val strays = findTasks(dump, app.packageName, display.userId)
                    .filter { it.displayId != display.displayId && it !in earlier }
                    // Give up on a task after MOVE_ATTEMPTS moves.
                    .filter { (movedTimes[it.taskId] ?: 0) < MOVE_ATTEMPTS }
                for (task in strays) {
                    android.util.Log.d(TAG, "keepOnDisplay: ${app.packageName} task ${task.taskId} " +
                        "landed on ${task.displayId}, moving it to ${display.displayId}")
                    // The move is counted before it is issued, so a move that has no effect still
                    // uses up one of the MOVE_ATTEMPTS.
                    movedTimes[task.taskId] = (movedTimes[task.taskId] ?: 0) + 1
                    adb.exec("am display move-stack ${task.taskId} ${display.displayId}")
                    // A fullscreen task is resized to fill the display.
                    if (mode == WindowMode.FULLSCREEN) {
                        adb.exec("am task resize ${task.taskId} 0 0 ${display.widthPx} ${display.heightPx}")
                    }
                }
            }
        }
    }

    /** Starts [app] as [userId] through the shell's `am start`. */
    private fun startAsUser(app: CarApp, display: CarDisplay, mode: WindowMode, userId: Int): LaunchResult {
        if (!adb.isConnected) return LaunchResult.PrivilegeRequired

        val windowingMode = when (mode) {
            WindowMode.WINDOWED -> WINDOWING_MODE_FREEFORM
            WindowMode.FULLSCREEN -> WINDOWING_MODE_FULLSCREEN
        }
        val component = "${app.packageName}/${app.activityName}"
        val result = adb.exec(
            "am start --user $userId -n '$component' --display ${display.displayId}" +
                " --windowingMode $windowingMode",
        ) ?: return LaunchResult.PrivilegeRequired

        Log.d(TAG, "startAsUser: user=$userId display=${display.displayId} -> ${result.output.trim()}")

        // `am start` may exit successfully yet print an error. Either sign counts as a failure,
        // with the output as the message.
        val failed = !result.success || result.output.contains(AM_ERROR)
        return if (failed) LaunchResult.Failed(IllegalStateException(result.output.trim()))
               else LaunchResult.Success
    }

    /** [display]'s user when it is not ours, else null. */
    private fun otherUser(display: CarDisplay): Int? {
        val user = display.userId ?: return null
        return user.takeIf { it != ownUserId }
    }

    private fun launchViaAdb(app: CarApp, display: CarDisplay, mode: WindowMode): Boolean {
        val activity = "${app.packageName}/${app.activityName}"
        val windowingMode = when (mode) {
            WindowMode.WINDOWED -> WINDOWING_MODE_FREEFORM
            WindowMode.FULLSCREEN -> WINDOWING_MODE_FULLSCREEN
        }
        val result = adb.exec(
            "am start -n $activity --display ${display.displayId} --windowingMode $windowingMode",
        )
        return result != null && result.success && !result.output.contains(AM_ERROR)
    }

    /** Applies [mode] to [options]: launch bounds and windowing mode. */
    private fun applyMode(options: ActivityOptions, mode: WindowMode, display: CarDisplay, customBounds: Rect?) {
        when (mode) {
            WindowMode.WINDOWED -> {
                options.setLaunchBounds(customBounds ?: windowedBounds(display))
                setWindowingMode(options, WINDOWING_MODE_FREEFORM)
            }
            WindowMode.FULLSCREEN -> {
                options.setLaunchBounds(null)
                setWindowingMode(options, WINDOWING_MODE_FULLSCREEN)
            }
        }
    }

    /** Windowed apps open centred at 55% x 60% of the target display. */
    private fun windowedBounds(display: CarDisplay): Rect {
        // A display the display manager does not know comes back as 0 x 0 from displayFor. It is
        // then treated as 1080 x 720.
        val width = display.widthPx.takeIf { it > 0 } ?: 1080
        val height = display.heightPx.takeIf { it > 0 } ?: 720
        val windowWidth = (width * 0.55f).toInt()
        val windowHeight = (height * 0.6f).toInt()
        val left = (width - windowWidth) / 2
        val top = (height - windowHeight) / 2
        // For example, 1920 x 720 gives a 1056 x 432 window at Rect(432, 144, 1488, 576).
        return Rect(left, top, left + windowWidth, top + windowHeight)
    }

    private fun showOverlay(instanceId: String, appLabel: String, display: CarDisplay) {
        val initialBounds = customBounds[instanceId] ?: windowedBounds(display)
        overlayManager.show(
            instanceId = instanceId,
            appLabel = appLabel,
            initialBounds = initialBounds,
            displayId = display.displayId,
            onBoundsChanged = { newBounds ->
                customBounds[instanceId] = newBounds
                // Re-issue the launch at the new bounds.
                _runningWindows.value
                    .firstOrNull { it.instanceId == instanceId }
                    ?.let { window ->
                        val targetDisplay = displayFor(window.displayId, window.userId)
                        startApp(window.app, targetDisplay, WindowMode.WINDOWED, newBounds, bringToFront = true)
                    }
            },
            onClose = {
                _runningWindows.value
                    .firstOrNull { it.instanceId == instanceId }
                    ?.let { close(it) }
            },
        )
    }

    /** Records a window, replacing anything already known for that instance. */
    private fun recordWindow(app: CarApp, displayId: Int, mode: WindowMode, userId: Int?) {
        val id = instanceId(app, displayId)
        val windows = RunningWindow(
            instanceId = id,
            app = app,
            displayId = displayId,
            mode = mode,
            minimized = false,
            launchedAt = System.currentTimeMillis(),
            userId = userId,
        )
        _runningWindows.update { state ->
            state.filterNot { it.instanceId == id }.plus(windows)
        }
    }

    private fun instanceId(app: CarApp, displayId: Int) = "${app.id}#$displayId"

    /** A [CarDisplay] for [displayId] as the display manager reports it. */
    fun displayRecord(displayId: Int, userId: Int? = null): CarDisplay = displayFor(displayId, userId)

    private fun displayFor(displayId: Int, userId: Int? = null): CarDisplay {
        val display: Display? = displayManager.getDisplay(displayId)
        val mode = display?.mode
        return CarDisplay(
            displayId = displayId,
            kind = DisplayKind.OTHER,
            rawName = display?.name ?: "Display $displayId",
            widthPx = mode?.physicalWidth ?: 0,
            heightPx = mode?.physicalHeight ?: 0,
            isDefault = displayId == Display.DEFAULT_DISPLAY,
            isPresentationCapable = true,
            userId = userId,
        )
    }

    private fun bringLauncherToFront() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: return
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
        )
        runCatching { context.startActivity(intent) }
    }

    private fun holdsWindowManagementPrivilege(): Boolean =
        context.checkSelfPermission(PERMISSION_MANAGE_ACTIVITY_TASKS) ==
            PackageManager.PERMISSION_GRANTED

    private fun tryForceStop(packageName: String): Boolean {
        // Force-stop is tried in order: the privileged shell, then
        // ActivityManager.forceStopPackage by reflection, then killBackgroundProcesses.
        if (adb.forceStop(packageName)) {
            android.util.Log.d(TAG, "force-stop via privileged backend succeeded for $packageName")
            return true
        }

        val forceStopped = runCatching {
            ActivityManager::class.java
                .getMethod("forceStopPackage", String::class.java)
                .invoke(activityManager, packageName)
            true
        }.onFailure {
            android.util.Log.w(TAG, "forceStopPackage failed: ${it.message}")
        }.getOrDefault(false)

        if (forceStopped) return true

        runCatching { activityManager.killBackgroundProcesses(packageName) }
        android.util.Log.d(TAG, "Fell through to killBackgroundProcesses for $packageName")
        // killBackgroundProcesses is not counted as a force-stop, so the caller is told a
        // privilege is needed.
        return false
    }

    private fun setWindowingMode(options: ActivityOptions, windowingMode: Int) {
        // Reflection failures are swallowed, so the launch still goes ahead with its bounds alone.
        runCatching {
            ActivityOptions::class.java
                .getMethod("setLaunchWindowingMode", Int::class.javaPrimitiveType)
                .invoke(options, windowingMode)
        }
    }

    companion object {
        const val TAG = "WindowLauncher"

        /** How long [keepOnDisplay] keeps checking. */
        const val FOLLOW_MS = 8_000L

        /** Pause between the checks in [keepOnDisplay]. */
        const val TASK_SETTLE_MS = 700L

        /** How often [keepOnDisplay] moves one task at most. */
        const val MOVE_ATTEMPTS = 2

        /** Wait after startActivity before drawing the overlay, so the window exists. */
        const val OVERLAY_DELAY_MS = 350L

        const val PERMISSION_MANAGE_ACTIVITY_TASKS = "android.permission.MANAGE_ACTIVITY_TASKS"

        // Windowing modes passed to the launch options and to `am start`.
        const val WINDOWING_MODE_FULLSCREEN = 1
        const val WINDOWING_MODE_FREEFORM = 5

        /** Uids per Android user. */
        const val PER_USER_RANGE = 100_000

        /** Marks a failed `am start` in its output. */
        const val AM_ERROR = "Error"

        /** Most recent apps offered. */
        const val RECENT_LIMIT = 12

        /** How far back the recent apps reach: four hours. */
        const val RECENT_WINDOW_MS = 14_400_000L

        private val ROOT_TASK_PATTERN = Regex("""^RootTask id=\d+.*\bdisplayId=(\d+)""")
        private val TASK_PATTERN = Regex("""^\s+taskId=(\d+): ([^/\s]+)/\S*.*?\buserId=(\d+)""")

        /**
         * Pulls [packageName]'s task placements out of a task dump, only those of
         * [userId] when it is given.
         */
        fun findTasks(output: String, packageName: String, userId: Int?): List<TaskPlacement> {
            // Each task line belongs to the RootTask line above it, so task lines before the first
            // RootTask line are skipped. For example, "RootTask id=3 … displayId=2" followed by "
            // taskId=41: p/.Main … userId=10" yields TaskPlacement(41, 2) for package p and user
            // 10 or null.
            var displayId: Int? = null
            val found = mutableListOf<TaskPlacement>()
            for (line in output.lineSequence()) {
                // A RootTask line only updates the current display: `let` returns Unit there, so
                // `?: run` never tests the same line as a task line.
                ROOT_TASK_PATTERN.find(line)?.let {
                    // An unreadable display id clears the current display, so the tasks under that
                    // root task are skipped until the next RootTask line.
                    displayId = it.groupValues[1].toIntOrNull()
                    return@let
                } ?: run {
                    val task = TASK_PATTERN.find(line) ?: return@run
                    if (task.groupValues[2] != packageName) return@run
                    if (userId != null && task.groupValues[3].toIntOrNull() != userId) return@run
                    val taskId = task.groupValues[1].toIntOrNull() ?: return@run
                    val display = displayId ?: return@run
                    found.add(TaskPlacement(taskId, display))
                }
            }
            return found
        }
    }
}
