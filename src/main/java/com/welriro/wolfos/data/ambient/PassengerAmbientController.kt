/*
 * Keeps a privileged background wallpaper process running on the passenger display and feeds it
 * the current wallpaper settings. A watchdog coroutine reconnects the privileged shell and calls
 * syncDaemon on every wake signal or poll timeout. syncDaemon is serialized by syncLock: it finds
 * the passenger display, writes a one-line config through a temp file, and launches a new process
 * with app_process only when no running process maps the current APK. Remote touches are forwarded
 * by writing a poke file, rate-limited through lastRemoteTouchAt.
 */
package com.welriro.wolfos.data.ambient

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.util.Log
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperTarget
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PassengerAmbientController(
    private val context: Context,
    private val privilege: PrivilegedShell,
    private val settings: SettingsRepository,
    private val license: LicenseGate,
    private val configFor: suspend (displayId: Int, target: WallpaperTarget) -> WallpaperConfig?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
    private val pollIntervalMs: Long = POLL_INTERVAL_MS,
    private val idleDelayMs: Long = IDLE_DELAY_MS,
) {
    private val media = DaemonMedia(privilege, DIR, MEDIA_NAME, CONFIG_FILE)

    private val apkPath: String get() = context.applicationInfo.sourceDir
    private val syncLock = Mutex()
    /**
     * Conflated, so several wakes sent before the watchdog receives collapse into one, and trySend
     * never suspends.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    @Volatile private var started = false
    /**
     * Cached result of the touchDevice lookup; it is never reset, so the first match holds for
     * this controller's lifetime.
     */
    @Volatile private var touchDevice: String? = null
    /**
     * elapsedRealtime of the last successful poke; null makes sinceRemoteTouch return
     * Long.MAX_VALUE, so the first touch passes both time checks.
     */
    @Volatile private var lastRemoteTouchAt: Long? = null

    fun start() {
        if (started) return
        started = true
        scope.launch { watchdog() }
    }

    fun ensureService() {
        scope.launch { syncService() }
    }

    /**
     * The watchdog wake and the direct syncDaemon launch both take syncLock, so the two syncs run
     * one after the other, never together.
     */
    fun onWallpaperChanged() {
        ensureService()
        wake.trySend(Unit)
        scope.launch { syncDaemon() }
    }

    private suspend fun syncService() {
        // syncDaemon runs before the service stops so that, when a passenger display exists,
        // enabledConfig yields null and the daemon's config is emptied.
        if (wantsWallpaper()) PassengerAmbientService.start(context) else {
            syncDaemon()
            PassengerAmbientService.stop(context)
        }
    }

    /**
     * Returns true only if the daemon process exists and its shown file was present before this
     * poke. Calls within idleDelayMs of the last poke return false without poking; with the 12000
     * ms default, a touch 5 s after the last one is ignored.
     */
    suspend fun wakeForRemoteTouch(displayId: Int): Boolean {
        if (!supports(displayId)) return false
        if (sinceRemoteTouch() < idleDelayMs) return false
        if (!settings.passengerAmbient.first()) return false
        // The && chain gates only the echo of SHOWN; the poke after the semicolon is written even
        // when pidof fails.
        val out = privilege.exec(
            "pidof $PROCESS_NAME >/dev/null && " +
                "[ -e $DIR/$SHOWN_FILE ] && echo $SHOWN; echo > $DIR/$POKE_FILE"
        )?.output ?: return false
        // Reached only when exec returned a result, so a failed shell leaves the rate limit
        // unchanged.
        lastRemoteTouchAt = SystemClock.elapsedRealtime()
        return out.lineSequence().any { it.trim() == SHOWN }
    }

    suspend fun noteRemoteTouch(displayId: Int) {
        if (!supports(displayId)) return
        // Limits pokes to one every 2 s while touches keep arriving.
        if (sinceRemoteTouch() < REMOTE_TOUCH_REFRESH_MS) return
        if (!settings.passengerAmbient.first()) return
        if (privilege.exec("echo > $DIR/$POKE_FILE") != null) {
            lastRemoteTouchAt = SystemClock.elapsedRealtime()
        }
    }

    private fun sinceRemoteTouch(): Long {
        val last = lastRemoteTouchAt ?: return Long.MAX_VALUE
        return SystemClock.elapsedRealtime() - last
    }

    /**
     * Display 0 is never treated as the passenger display. Otherwise the lowercased name must
     * equal "fse" or contain a hint; for example "Rear Seat" becomes "rear seat", which contains
     * "rear".
     */
    fun supports(displayId: Int): Boolean {
        if (displayId == DEFAULT_DISPLAY_ID) return false
        val mgr = context.getSystemService(DisplayManager::class.java) ?: return false
        val name = mgr.getDisplay(displayId)?.name?.lowercase() ?: return false
        if (name == PASSENGER_DISPLAY_NAME) return true
        return PASSENGER_HINTS.any { it in name }
    }

    private suspend fun watchdog() {
        if (!privilege.isConnected) privilege.connect()
        if (privilege.isConnected) syncDaemon()
        while (true) {
            // Wake on an explicit change or after the poll interval, whichever comes first.
            select<Unit> {
                wake.onReceive { }
                onTimeout(pollIntervalMs) { }
            }
            if (!privilege.isConnected) privilege.connect()
            if (privilege.isConnected) syncDaemon()
        }
    }

    /**
     * Leaves the existing config untouched when the shell is disconnected, no passenger display is
     * found, or media.pathFor yields null.
     */
    private suspend fun syncDaemon(): Unit = syncLock.withLock {
        if (!privilege.isConnected) return
        val displayId = passengerDisplayId() ?: return
        val config = enabledConfig(displayId) ?: run {
            clearConfig()
            return
        }
        val path = media.pathFor(config) ?: return
        if (writeConfigAndCheckDaemon(config, path)) return
        startDaemon(displayId)
    }

    internal suspend fun wantsWallpaper(): Boolean {
        if (!license.isLicensed()) return false
        if (!settings.passengerAmbient.first()) return false
        // With no passenger display found yet, this reports true, so syncService keeps the service
        // started.
        val displayId = passengerDisplayId() ?: return true
        return configFor(displayId, WallpaperTarget.HOME) != null
    }

    private suspend fun enabledConfig(displayId: Int): WallpaperConfig? {
        if (!license.isLicensed()) return null
        if (!settings.passengerAmbient.first()) return null
        return configFor(displayId, WallpaperTarget.HOME)
    }

    // Writes the config through a temp file and reports whether the daemon is running from the current APK.
    private suspend fun writeConfigAndCheckDaemon(config: WallpaperConfig, path: String): Boolean {
        // The config line holds kind, scale, path, tag and brightness separated by spaces; tag
        // changes whenever the uri's hashCode does.
        val kind = if (config.kind == WallpaperKind.VIDEO) "video" else "image"
        val scale = config.daemonScale()
        val tag = config.uri.hashCode()
        val brightness = settings.passengerBrightness.first()
        // mv -f renames config.new over config in one step on the same filesystem, so a reader
        // sees either the old line or the new one, never a partial write.
        val out = privilege.exec(
            "mkdir -p $DIR; printf '%s' '$kind $scale $path $tag $brightness' > $DIR/$CONFIG_TMP && " +
                "mv -f $DIR/$CONFIG_TMP $DIR/$CONFIG_FILE; ${daemonCheckCommand()}"
        )?.output?.trim()
        // True only if the check command reached its echo, printing exactly "up".
        return out == DAEMON_UP
    }

    private fun clearConfig() {
        media.forget()
        // ": >" truncates the config to empty instead of deleting it.
        privilege.exec("mkdir -p $DIR; : > $DIR/$CONFIG_FILE")
    }

    /**
     * Uses the first pid and succeeds if some mapping of apkPath lacks "deleted"; the kernel tags
     * mappings of a replaced file that way, so an old process fails the check.
     */
    private fun daemonCheckCommand(): String =
        "pid=\$(pidof $PROCESS_NAME | cut -d' ' -f1) && " +
            "grep -F '$apkPath' /proc/\$pid/maps | grep -qv deleted && " +
            "echo $DAEMON_UP"

    // Picks the input device whose X axis range matches the display's physical width.
    private fun touchDevice(displayId: Int): String? {
        touchDevice?.let { return it }
        val mgr = context.getSystemService(DisplayManager::class.java) ?: return null
        val width = mgr.getDisplay(displayId)?.mode?.physicalWidth ?: return null
        val events = privilege.exec("getevent -lp")?.output ?: return null
        var current: String? = null
        for (line in events.lineSequence()) {
            // Each "add device" line starts a new block; the axis lines that follow belong to
            // current.
            DEVICE_LINE.find(line)?.let { current = it.groupValues[1] }
            val max = TOUCH_MAX.find(line)?.groupValues?.get(1)?.toIntOrNull()
            // The axis runs from 0 to max, so a 1920-pixel-wide display matches max 1919.
            if (max != null && current != null && max + 1 == width) {
                touchDevice = current
                return current
            }
        }
        return null
    }

    private suspend fun startDaemon(displayId: Int) {
        val device = touchDevice(displayId) ?: "none"
        // Kills any old process and waits up to 20 × 0.05 s = 1 s for it to exit. It then clears
        // the log and starts a detached process, redirecting stdout and stderr into daemon.log.
        privilege.exec(
            "${stopDaemonCommand()}; rm -f $DIR/daemon.log; " +
                "nohup app_process -Djava.class.path='$apkPath' /system/bin --nice-name=$PROCESS_NAME " +
                "$DAEMON_CLASS run $displayId $Z_ABOVE_CONTENT '$device' '$DIR/$CONFIG_FILE' $idleDelayMs " +
                "'$DIR/$POKE_FILE' '$DIR/$SHOWN_FILE' " +
                "> $DIR/daemon.log 2>&1 < /dev/null &"
        )
        // Polls the log up to 40 times, sleeping min(pollIntervalMs, 250) ms between tries: at the
        // default, about 10 s. It stops at the first READY or ERR line; running out of attempts
        // ends silently.
        repeat(DAEMON_POLL_ATTEMPTS) {
            val log = privilege.exec("cat $DIR/daemon.log 2>/dev/null")?.output
                ?.lineSequence()?.map(String::trim)
                ?.firstOrNull { it.startsWith(READY) || it.startsWith(ERROR) }
            when {
                log == null -> delay(pollIntervalMs.coerceAtMost(250))
                log.startsWith(READY) -> return
                else -> {
                    Log.w(TAG, "layer daemon: ${log.removePrefix(ERROR).trim()}")
                    return
                }
            }
        }
    }

    private fun stopDaemonCommand(): String =
        "kill \$(pidof $PROCESS_NAME) 2>/dev/null; " +
            "for i in \$(seq 1 20); do pidof $PROCESS_NAME >/dev/null || break; sleep 0.05; done"

    fun passengerDisplayId(): Int? {
        val mgr = context.getSystemService(DisplayManager::class.java) ?: return null
        // Returns the first display in DisplayManager's order that supports accepts, or null.
        return mgr.displays.firstOrNull { supports(it.displayId) }?.displayId
    }

    private companion object {
        const val PASSENGER_DISPLAY_NAME = "fse"
        val PASSENGER_HINTS = listOf("passenger", "rse", "rear", "entertain")

        const val TAG = "PassengerAmbient"
        const val DAEMON_CLASS = "com.welriro.wolfos.data.ambient.LayerWallpaperDaemon"
        const val PROCESS_NAME = "wolfos_wp"
        const val DIR = "/data/local/tmp/wolfos"
        const val MEDIA_NAME = "wallpaper"
        const val CONFIG_FILE = "config"
        const val CONFIG_TMP = "config.new"
        const val POKE_FILE = "passenger.poke"
        const val SHOWN_FILE = "passenger.shown"
        const val SHOWN = "shown"
        const val DAEMON_UP = "up"
        const val POLL_INTERVAL_MS = 4_000L
        const val IDLE_DELAY_MS = 12_000L
        const val REMOTE_TOUCH_REFRESH_MS = 2_000L
        const val DAEMON_POLL_ATTEMPTS = 40
        const val DEFAULT_DISPLAY_ID = 0
        const val Z_ABOVE_CONTENT = 1_000_000
        const val READY = "READY"
        const val ERROR = "ERR"

        val DEVICE_LINE = Regex("""add device \d+: (\S+)""")
        val TOUCH_MAX = Regex("""ABS_MT_POSITION_X.*max (\d+)""")
    }
}
