package com.welriro.wolfos.data.ambient

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.SystemClock
import android.util.Log
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperTarget
import com.welriro.wolfos.data.displays.AppMadeDisplays
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shows the driver's wallpaper on the cluster instrument display through a privileged
 * daemon ([LayerWallpaperDaemon]) and opens app screens on the cluster.
 * [LicenseGate] gates this feature.
 */
class DriverClusterController(
    private val context: Context,
    private val privilege: PrivilegedShell,
    private val settings: SettingsRepository,
    private val license: LicenseGate,
    private val configFor: suspend (displayId: Int, target: WallpaperTarget) -> WallpaperConfig?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob()),
) {
    companion object {
        const val TAG = "DriverCluster"

        /** Log polls for the ready/failed signal a starting daemon writes. */
        const val DAEMON_POLL_ATTEMPTS = 40

        /** Shell-writable directory for the daemon's log, config and screen request. */
        const val DIR = "/data/local/tmp/wolfos"

        const val CONFIG_FILE = "cluster.cfg"

        /** Request file the app writes cluster-screen requests to; truncated to close the screen. */
        const val SCREEN_FILE = "cluster_screen"

        const val SCREEN_POLL_MS = 100L
        const val SCREEN_WAIT_MS = 4000L

        /** Daemon hold-mode class and its process name in `ps`/`pidof` output. */
        const val DAEMON_CLASS = "com.welriro.wolfos.data.ambient.LayerWallpaperDaemon"
        const val PROCESS_NAME = "wolfos_cluster"

        /** The main display, never the cluster. */
        const val DEFAULT_DISPLAY_ID = 0

        /** Background layer stack used when no Fission background display is found. */
        const val DEFAULT_BG_STACK = 3

        /** Z-order the daemon's wallpaper layer uses in the background stack. */
        const val Z_BACKGROUND = 900000

        /** Panel size fallback when the display mode is unknown. */
        const val DEFAULT_WIDTH = 1920
        const val DEFAULT_HEIGHT = 720

        /** Density requested for the cluster screen. */
        const val SCREEN_DPI = 240

        const val MEDIA_NAME = "cluster"

        const val DAEMON_UP = "up"
        const val READY = "READY"
        const val ERROR = "ERR"

        /** Marks a visible task in `am stack list` output. */
        const val VISIBLE = "visible=true"

        /** Display name fragments that mark a cluster display. */
        val CLUSTER_HINTS = listOf("cluster", "instrument", "gauge")
        const val FISSION_HINT = "fission"

        /** `am stack list` root task line; group 1 is its display id. */
        val ROOT_LINE = Regex("^RootTask id=\\d+.*\\bdisplayId=(\\d+)")

        /** `am stack list` task line; group 1 is its package. */
        val TASK_LINE = Regex("^\\s+taskId=\\d+: ([^/\\s]+)/\\S*")

        /** Cluster packages always passed to the daemon as ignored. */
        val KNOWN_ALWAYS_ON = listOf(
            "com.byd.cluster.projectionmanager",
            "com.example.amapservice",
            "com.huawei.hibaic.adshmiic",
        )

        /** Shell command that launches the daemon in hold mode in the background. */
        fun holdCommand(apkPath: String, stack: Int, width: Int, height: Int, watched: Int, ignored: String): String =
            "nohup app_process -Djava.class.path='$apkPath' /system/bin --nice-name=$PROCESS_NAME " +
                "$DAEMON_CLASS hold $stack $width $height $Z_BACKGROUND '$DIR/$CONFIG_FILE' $watched " +
                "'$ignored' '$DIR/$SCREEN_FILE' > $DIR/cluster.log 2>&1 < /dev/null &"
    }

    private val daemon = DaemonMedia(privilege, DIR, MEDIA_NAME, CONFIG_FILE)
    /** Serializes assurance steps that poll/sleep so they never overlap. */
    private val syncLock = Mutex()

    private val apkPath: String get() = context.applicationInfo.sourceDir

    fun start() {
        scope.launch { sync() }
    }

    fun onWallpaperChanged() {
        scope.launch { sync() }
    }

    /**
     * Whether [displayId] looks like a cluster display: not the main display, not
     * app-made, and named with the Fission hint or a cluster hint.
     */
    fun supports(displayId: Int): Boolean {
        if (displayId == DEFAULT_DISPLAY_ID) return false
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(displayId) ?: return false
        val name = display.name?.lowercase() ?: return false
        // App-made displays are never the cluster.
        if (AppMadeDisplays.isAppMade(name)) return false
        if (name.contains(FISSION_HINT)) return true
        return CLUSTER_HINTS.any { name.contains(it) }
    }

    /** Whether [displayId] is the cluster display. */
    fun isClusterDisplay(displayId: Int): Boolean =
        displayId != DEFAULT_DISPLAY_ID && clusterDisplayId() == displayId

    /** The open app-made cluster screen, or null while none exists. */
    fun screenId(): Int? =
        context.getSystemService(DisplayManager::class.java)?.displays
            ?.firstOrNull { it.isValid && AppMadeDisplays.isClusterScreen(it.name) }
            ?.displayId

    /** Get a cluster screen for a launch: an existing one, else ask the daemon for one and
     *  block until it appears. Null when unlicensed, the shell is unavailable, or no
     *  screen appears in time. */
    fun openScreen(): Int? {
        screenId()?.let { return it }
        // This blocks the calling thread. It can take the daemon start poll (about 10 s) plus
        // SCREEN_WAIT_MS.
        return runBlocking {
            syncLock.withLock {
                // Checks again under the lock, because another caller may have opened a screen
                // while this one waited.
                screenId()?.let { return@withLock it }
                if (!license.isLicensed()) return@withLock null
                if (!privilege.isConnected) privilege.connect()
                if (!privilege.isConnected) return@withLock null
                // Ask the running daemon for a screen; start it when it isn't up.
                if (!requestClusterScreenAndCheckDaemon()) startDaemon()
                awaitScreen()
            }
        }
    }

    fun closeScreen() {
        // An empty request file tells the daemon to close the screen.
        privilege.exec(
            "mkdir -p $DIR; : > $DIR/$SCREEN_FILE",
        )
    }

    /** Writes a screen request (request id and density) and reports whether a daemon
     *  running this apk is up. */
    private fun requestClusterScreenAndCheckDaemon(): Boolean {
        val requestId = SystemClock.elapsedRealtime()
        // The request goes to a .new file and is then renamed with mv. A rename within one
        // directory is atomic, so the daemon never reads a half-written request. The
        // elapsedRealtime id changes on each call, so a repeated request at the same density still
        // differs from the last one.
        val output = privilege.exec(
            "mkdir -p $DIR; printf '%s' '$requestId $SCREEN_DPI' > $DIR/$SCREEN_FILE.new && " +
                "mv -f $DIR/$SCREEN_FILE.new $DIR/$SCREEN_FILE; ${daemonCheckCommand()}",
        )?.output
        // Trimmed because echo appends a newline.
        return output?.trim() == DAEMON_UP
    }

    private suspend fun awaitScreen(): Int? {
        val deadline = SystemClock.elapsedRealtime() + SCREEN_WAIT_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            screenId()?.let { return it }
            delay(SCREEN_POLL_MS)
        }
        Log.w(TAG, "no cluster screen after ${SCREEN_WAIT_MS}ms; see $DIR/cluster.log")
        // One last check, because the screen may have appeared during the final delay.
        return screenId()
    }

    /** Applies the cluster wallpaper: writes the daemon config (starting the daemon when it
     *  isn't up), or clears it when unlicensed or no wallpaper is set. */
    suspend fun sync(): Boolean = syncLock.withLock {
        // No cluster display counts as success, and nothing is written.
        val displayId = clusterDisplayId() ?: return@withLock true
        // Licensing is resolved before the shell connects.
        val licensed = license.isLicensed()
        // When unlicensed, the config is null, so the config is cleared further down.
        val config = if (licensed) configFor(displayId, WallpaperTarget.HOME) else null
        if (!privilege.isConnected) privilege.connect()
        // When the shell cannot connect, this reports whether a wallpaper was wanted, even though
        // nothing was applied.
        if (!privilege.isConnected) return@withLock config != null
        // A lapsed license closes any open cluster screen.
        if (!licensed && screenId() != null) closeScreen()
        val file = config ?: return@withLock run {
            clearConfig()
            false
        }
        // No media path returns true without touching the config or the daemon.
        val media = daemon.pathFor(file) ?: return@withLock true
        val up = writeConfigAndCheckDaemon(file, media)
        if (!up) startDaemon()
        true
    }

    fun onAppearanceChanged() {
        scope.launch { sync() }
    }

    /** Writes the daemon config and reports whether a daemon running this apk is up -
     *  see [daemonCheckCommand]. */
    private suspend fun writeConfigAndCheckDaemon(config: WallpaperConfig, path: String): Boolean {
        // Every kind other than VIDEO is sent as image.
        val kind = if (config.kind == WallpaperKind.VIDEO) "video" else "image"
        val scale = config.daemonScale()
        // Cluster-side dimming and vignette from settings.
        val opacity = settings.clusterOpacity.first()
        val vignette = settings.clusterVignette.first()
        val output = privilege.exec(
            "mkdir -p $DIR; printf '%s' '$kind $scale $path ${config.uri.hashCode()} " +
                "$opacity $vignette' > $DIR/$CONFIG_FILE; ${daemonCheckCommand()}",
        )?.output
        return output?.trim() == DAEMON_UP
    }

    private fun clearConfig() {
        daemon.forget()
        // Truncate, not delete.
        privilege.exec(
            "mkdir -p $DIR; : > $DIR/$CONFIG_FILE",
        )
    }

    /** Prints `up` only when a daemon on this apk's binary is running - the match verifies
     *  the daemon maps this install's apk, its `pidof` arg restricts the `/proc` scan
     *  to our process name, and `grep -v deleted` filters out mappings of a replaced apk. */
    private fun daemonCheckCommand(): String = "pid=$(pidof $PROCESS_NAME | cut -d' ' -f1) && " +
        "grep -F '$apkPath' /proc/\$pid/maps | grep -qv deleted && echo $DAEMON_UP"

    private suspend fun startDaemon() {
        val bgStack = backgroundLayerStack()
        val (width, height) = clusterSize()
        // -1 is passed to the daemon as the watched display when no cluster display exists.
        val clusterDisplayId = clusterDisplayId() ?: -1
        val ignored = alwaysOnPackages(clusterDisplayId)
        // Stop any running daemon before launching a fresh one in hold mode.
        privilege.exec(
            "${stopDaemonCommand()}; rm -f $DIR/cluster.log; " +
                holdCommand(apkPath, bgStack, width, height, clusterDisplayId, ignored),
        )
        // Polls for at most 40 × 250 ms, about 10 s. Only the first READY or ERR line counts. If
        // neither appears, it returns without logging anything.
        repeat(DAEMON_POLL_ATTEMPTS) {
            // stderr is discarded, so a log that does not exist yet reads as empty and counts as
            // no signal.
            val log = privilege.exec("cat $DIR/cluster.log 2>/dev/null")?.output.orEmpty()
            val signal = log.lineSequence().map { it.trim() }
                .firstOrNull { it.startsWith(READY) || it.startsWith(ERROR) }
            when {
                signal == null -> delay(250L)
                signal.startsWith(READY) -> return
                else -> {
                    Log.w(TAG, "cluster daemon: ${signal.removePrefix(ERROR).trim()}"); return
                }
            }
        }
    }

    /** Comma-separated packages of the tasks visible on the cluster display, plus
     *  [KNOWN_ALWAYS_ON], passed to the daemon as its ignore list. */
    private fun alwaysOnPackages(clusterDisplayId: Int): String {
        // A negative id means no cluster display was found, so only the known packages are
        // ignored.
        if (clusterDisplayId < 0) return KNOWN_ALWAYS_ON.joinToString(",")
        val out = privilege.exec("am stack list")?.output.orEmpty()
        // An ordered set keeps first-seen order and drops a known package that was also found
        // visible.
        val set = linkedSetOf<String>()
        var inCluster = false
        for (line in out.lineSequence()) {
            val root = ROOT_LINE.find(line)
            if (root != null) {
                // Each RootTask line resets the flag. Only tasks listed under a root on the
                // cluster display are collected. For example, with the cluster on display 2,
                // "RootTask id=5 ... displayId=2" turns collection on and the next RootTask on
                // another display turns it off.
                inCluster = root.groupValues[1].toIntOrNull() == clusterDisplayId
                continue
            }
            if (!inCluster) continue
            val task = TASK_LINE.find(line) ?: continue
            if (VISIBLE in line) set += task.groupValues[1]
        }
        set += KNOWN_ALWAYS_ON
        Log.d(TAG, "alwaysOnPackages($clusterDisplayId) = $set")
        return set.joinToString(",")
    }

    /**
     * Kills every daemon process, then polls up to 20 times at 0.05 s (about one second) until
     * none is left. Without the wait, the new daemon could start while the old one still holds its
     * layer, and pidof would return both.
     */
    private fun stopDaemonCommand(): String = "kill \$(pidof $PROCESS_NAME) 2>/dev/null; " +
        "for i in \$(seq 1 20); do pidof $PROCESS_NAME >/dev/null || break; sleep 0.05; done"

    /** The Fission background display's id, or [DEFAULT_BG_STACK]. */
    private fun backgroundLayerStack(): Int {
        val dm = context.getSystemService(DisplayManager::class.java) ?: return DEFAULT_BG_STACK
        return dm.displays?.firstNotNullOfOrNull { display ->
            val name = display.name?.lowercase() ?: return@firstNotNullOfOrNull null
            // The name must contain both the Fission hint and "bg". Names containing "shared" are
            // skipped.
            if (FISSION_HINT in name && "bg" in name && "shared" !in name) display.displayId else null
        } ?: DEFAULT_BG_STACK
    }

    /** The cluster panel's physical size, falling back to [DEFAULT_WIDTH]x[DEFAULT_HEIGHT]. */
    private fun clusterSize(): Pair<Int, Int> {
        val display =
            clusterDisplayId()?.let { context.getSystemService(DisplayManager::class.java)?.getDisplay(it) }
        val mode = display?.mode
        val width = mode?.physicalWidth ?: DEFAULT_WIDTH
        val height = mode?.physicalHeight ?: DEFAULT_HEIGHT
        // A mode can report a zero size, so non-positive values also fall back.
        return (if (width > 0) width else DEFAULT_WIDTH) to (if (height > 0) height else DEFAULT_HEIGHT)
    }

    /** The cluster display: the highest-id display that [supports] accepts. */
    fun clusterDisplayId(): Int? {
        val dm = context.getSystemService(DisplayManager::class.java) ?: return null
        // When several displays qualify, the highest id wins.
        return dm.displays?.filter { supports(it.displayId) }?.maxByOrNull { it.displayId }?.displayId
    }
}
