package com.welriro.wolfos.data.gesture

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.data.displays.DisplayRepository
import com.welriro.wolfos.data.launcher.WindowLauncher
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.privilege.streamLines
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Moves a screen to the neighbouring display on a multi-finger sweep.
 *
 * It runs the [SweepDaemon] through the privilege shell and reads the
 * sweep lines it prints; sweeps may also arrive from a mirror through
 * [onMirrorSwipe].
 */
class ScreenSwipeController(
    private val context: Context,
    private val privilege: PrivilegeManager,
    private val displays: DisplayRepository,
    private val launcher: WindowLauncher,
    private val settings: SettingsRepository,
    private val license: LicenseGate,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val _moves = MutableSharedFlow<CarDisplay>(extraBufferCapacity = 1)
    val moves: SharedFlow<CarDisplay> = _moves.asSharedFlow()

    @Volatile var enabled: Boolean = true
        private set
    @Volatile private var fingers: Int = 2

    val fingerCount: Int get() = fingers

    @Volatile private var lastSwipeAt = 0L
    @Volatile private var mirrorSweepAt = 0L
    private var started = false

    /** Start once. Idempotent. */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // Watch for as long as it is licensed and on.
            combine(settings.screenSwipe, settings.screenSwipeFingers, license.licensed) { e, f, l ->
                (e && l) to f
            }
                .distinctUntilChanged()
                .collectLatest { (e, f) ->
                    enabled = e
                    fingers = f
                    if (e) {
                        Log.d(TAG, "watching for a $f-finger sweep")
                        watch()
                    } else {
                        Log.d(TAG, "the screen swipe is off")
                    }
                }
        }
    }

    /** Keep the daemon alive for as long as the privilege shell is. */
    private suspend fun watch() {
        while (currentCoroutineContext().isActive) {
            if (!privilege.isConnected) privilege.connect()
            val armed = privilege.isConnected && read()
            // With no panel or no shell, it waits 60 s before trying again; after a closed stream
            // it waits only 3 s.
            delay(if (armed) RETRY_MS else NO_PANEL_RETRY_MS)
        }
    }

    /**
     * Run the daemon until its stream closes. Returns false when there is
     * nothing to watch yet, so the caller can retry slowly.
     */
    private suspend fun read(): Boolean {
        val all = displays.currentDisplays()
        // If getevent gives no output, there is nothing to map, and the slow retry follows.
        val devices = privilege.exec("getevent -lp")?.output ?: return false
        val touchscreens = parseTouchDevices(devices)
        val byPath = mapTouchDevices(touchscreens, all)
        if (byPath.isEmpty()) {
            Log.w(TAG, "no touchscreen matched a screen; swipe is unavailable")
            return false
        }
        if (hasAmbiguousWidths(all)) {
            Log.w(TAG, "two screens share a width; the panel-to-screen match is a guess")
        }
        Log.d(TAG, "watching ${byPath.size} touchscreen(s): $byPath")

        // Each matched panel goes to the daemon as path:a fifth of its x range.
        val designations = touchscreens
            .filter { it.path in byPath }
            .joinToString(" ") { "${it.path}:${it.xMax / 5}" }

        if (!privilege.streamLines(daemonCommand(apkPath, fingers, designations)) { onLine(it, byPath) }) {
            Log.w(TAG, "could not open the event stream")
        }
        // A stream that failed to open still returns true, so the retry after it is the short one.
        return true
    }

    private fun onLine(line: String, byPath: Map<String, Int>) {
        val sweep = parseSweep(line)
        if (sweep == null) {
            // Other unparsed lines are dropped silently; only lines starting with the error prefix
            // are logged.
            if (line.startsWith(ERROR_PREFIX)) Log.w(TAG, "sweep daemon: $line")
            return
        }
        // Sweeps from a device path that matched no screen are ignored.
        val from = byPath[sweep.first] ?: return
        onPanelSwipe(from, sweep.second)
    }

    /** A panel sweep is dropped while a mirror sweep was noted within [MIRROR_GRACE_MS]. */
    private fun onPanelSwipe(from: Int, direction: SwipeDirection) {
        // For example, if a mirror sweep was noted at 5000 ms and a panel sweep comes at 5800 ms,
        // 800 < 1000, so the panel sweep is dropped.
        if (SystemClock.elapsedRealtime() - mirrorSweepAt < MIRROR_GRACE_MS) {
            Log.d(TAG, "ignoring the panel sweep on display $from: the fingers are on a mirror")
            return
        }
        onSwipe(from, direction)
    }

    fun noteMirrorSweep() {
        mirrorSweepAt = SystemClock.elapsedRealtime()
    }

    /**
     * Mirror sweeps skip the grace check but still share the cooldown with panel sweeps.
     */
    fun onMirrorSwipe(from: Int, direction: SwipeDirection) {
        onSwipe(from, direction)
    }

    /** Sends the screen on [from] to its neighbour towards [direction], at most once per cooldown. */
    private fun onSwipe(from: Int, direction: SwipeDirection) {
        val now = SystemClock.elapsedRealtime()
        // For example, if the last sweep was at 10000 ms and now is 11000 ms, 1000 < 1200, so this
        // sweep is ignored.
        if (now - lastSwipeAt < SWIPE_COOLDOWN_MS) return
        val to = targetFor(from, direction)
        if (to == null) {
            Log.d(TAG, "a sweep $direction from display $from has no screen to go to")
            return
        }
        // The cooldown starts only once a target exists. It is set before the send result is
        // known, so a failed send also blocks sweeps for 1.2 s.
        lastSwipeAt = now
        Log.d(TAG, "sweep $direction on display $from -> display ${to.displayId}")
        scope.launch {
            // With no collector this emit is discarded. The one extra buffer slot keeps tryEmit
            // from failing for a collector that is a step behind.
            if (launcher.sendToDisplay(from, to) == LaunchResult.Success) _moves.tryEmit(to)
        }
    }

    private fun targetFor(from: Int, direction: SwipeDirection): CarDisplay? =
        neighbourTowards(displays.currentDisplays(), from, direction)

    /**
     * The app's own APK is the daemon's class path, so app_process loads SweepDaemon from it.
     */
    private val apkPath: String get() = context.applicationInfo.sourceDir

    companion object {
        const val TAG = "ScreenSwipe"

        const val SWIPE_COOLDOWN_MS = 1_200L
        const val NO_PANEL_RETRY_MS = 60_000L
        const val RETRY_MS = 3_000L

        const val ERROR_PREFIX = "ERR"
        const val PROCESS_NAME = "wolfos_sweep"

        const val MIRROR_GRACE_MS = 1_000L

        /**
         * The class name is derived from the class itself, so a rename carries over to the command
         * line.
         */
        val DAEMON_CLASS: String = SweepDaemon::class.java.name

        /**
         * The command run through the privilege shell. Any previous daemon
         * is killed by its process name first, then the new one is exec'd.
         */
        fun daemonCommand(apkPath: String, fingers: Int, panels: String): String =
            "kill \$(pidof $PROCESS_NAME) 2>/dev/null; " +
                "exec app_process -Djava.class.path='$apkPath' /system/bin --nice-name=$PROCESS_NAME " +
                "$DAEMON_CLASS $fingers $panels"

        /** A daemon stdout line into device and direction, or null. */
        fun parseSweep(line: String): Pair<String, SwipeDirection>? {
            if (!line.startsWith(SWEEP_PREFIX)) return null
            // The line is split on single spaces after trimming, so a doubled space leaves an
            // empty part and the count check rejects the line.
            val parts = line.trim().split(' ')
            if (parts.size != 3) return null
            // The direction must match a SwipeDirection constant name exactly, including case.
            val direction = runCatching { SwipeDirection.valueOf(parts[2]) }.getOrNull() ?: return null
            return parts[1] to direction
        }

        const val SWEEP_PREFIX = "SWEEP "
    }
}
