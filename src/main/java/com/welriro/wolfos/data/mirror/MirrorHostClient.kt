package com.welriro.wolfos.data.mirror

import android.content.Context
import android.os.Binder
import android.os.IBinder
import android.os.Process
import android.util.Log
import android.view.Surface
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reaches the privileged screen-mirror host. The host runs in its own
 * `app_process` daemon, launched through the privileged shell, and hands
 * itself back to this client through [attach].
 */
class MirrorHostClient(
    private val context: Context,
    private val privilege: PrivilegedShell,
) {
    @Volatile
    private var host: IMirrorHost? = null

    /** Completed by [attach] when the daemon we just launched calls back. */
    @Volatile
    private var pending: CompletableDeferred<IMirrorHost>? = null

    /**
     * Re-read on each launch rather than cached.
     */
    private val apkPath: String get() = context.applicationInfo.sourceDir
    private val authority: String get() = context.packageName + AUTHORITY_SUFFIX
    /**
     * Integer division by the per-user UID range. For example, UID 1010123 / 100000 = user 10.
     */
    private val userId: Int get() = Process.myUid() / PER_USER_RANGE

    /** Direct screen capture of [displayId] into [surface]. */
    suspend fun startProjection(displayId: Int, surface: Surface?, width: Int, height: Int): Projection? {
        val h = obtain() ?: return null
        val token = runCatching { h.startProjection(displayId, surface, width, height, anchor) }
            .onFailure { Log.w(TAG, "startProjection failed: ${it.message}") }
            .getOrDefault(NO_TOKEN)
        // A thrown call and an explicit NO_TOKEN both end up as -1, so the caller sees null for
        // either.
        return token.takeIf { it != NO_TOKEN }?.let { Projection(h, it) }
    }

    suspend fun createPane(surface: Surface?, width: Int, height: Int, densityDpi: Int): Pane? {
        val h = obtain() ?: return null
        val id = runCatching { h.createPane(surface, width, height, densityDpi, anchor) }
            .onFailure { Log.w(TAG, "createPane failed: ${it.message}") }
            .getOrDefault(NO_DISPLAY)
        // As with projections, a binder failure and NO_DISPLAY both yield null.
        return id.takeIf { it != NO_DISPLAY }?.let { Pane(h, it) }
    }

    suspend fun touchInjector(): TouchInjector? {
        val h = obtain() ?: return null
        // A binder failure is treated the same as the host reporting that it cannot inject.
        val ok = runCatching { h.canInjectTouch() }.getOrDefault(false)
        return if (ok) TouchInjector(h) else null
    }

    /** The live host, if one is already attached — without launching a daemon. */
    fun peek(): IMirrorHost? = host?.takeIf { it.asBinder().isBinderAlive }

    /** Make sure a host is up without spending a virtual display on it. */
    suspend fun warm(): Boolean = obtain() != null

    /**
     * The host's task list, or null when no host is attached or the call fails.
     */
    fun taskList(): String? {
        // Uses peek(), so this never launches a daemon; with no live host it returns null.
        val h = peek() ?: return null
        return runCatching { h.taskList() }
            .onFailure { Log.w(TAG, "taskList failed: ${it.message}") }
            .getOrNull()
    }

    /** Binder callback from [MirrorHostDaemon]. */
    fun attach(binder: IBinder): IBinder? {
        // Only a host we asked for may take the slot — not just any same-UID caller.
        val pending = pending ?: run {
            Log.w(TAG, "refusing an unrequested mirror host")
            return null
        }
        val h: IMirrorHost = IMirrorHost.Stub.asInterface(binder)
        // Only the host that completes the pending launch gets the anchor.
        val claimed = pending.complete(h)
        // complete() succeeds only once. A second daemon attaching to the same launch gets null
        // instead of the anchor.
        return if (claimed) anchor else null
    }

    /** At most one launch at a time. */
    private val obtainLock = Mutex()

    /**
     * The lock serializes launches. Concurrent callers wait and then reuse the host the first one
     * stored. A dead binder counts as no host. A null result is also stored, so the next call
     * tries again.
     */
    private suspend fun obtain(): IMirrorHost? = obtainLock.withLock {
        host?.takeIf { it.asBinder().isBinderAlive }
            ?: (fromService() ?: launchDaemon())
                .also { host = it }
    }

    /** A host the privileged service already holds. */
    private fun fromService(): IMirrorHost? =
        privilege.mirrorHost()?.let { IMirrorHost.Stub.asInterface(it) }

    private suspend fun launchDaemon(): IMirrorHost? = withContext(Dispatchers.IO) {
        val deferred = CompletableDeferred<IMirrorHost>()
        // Set the awaiter before the launch so that a daemon that calls attach() quickly still
        // finds it. The finally block below clears it on every exit path.
        pending = deferred
        return@withContext try {
            // Kill any previous daemon, then start a fresh one under its own
            // process name, with its output going to the log file.
            val launched = privilege.exec(
                "mkdir -p $DIR; kill \$(pidof $PROCESS_NAME) 2>/dev/null; " +
                    "nohup app_process -Djava.class.path='$apkPath' /system/bin " +
                    "--nice-name=$PROCESS_NAME $DAEMON_CLASS $userId $authority " +
                    "> $DIR/$LOG_FILE 2>&1 < /dev/null &",
            ) != null
            // A null from exec means the command could not be run. The finally block still clears
            // the awaiter.
            if (!launched) return@withContext null

            // Null on timeout. The deferred is completed only from attach(), on the binder thread,
            // not here.
            val attached = withTimeoutOrNull(ATTACH_TIMEOUT_MS) { deferred.await() }
            // The daemon's log is fetched only on failure.
            if (attached == null) Log.w(TAG, "mirror host daemon never attached: ${daemonLog()}")
            attached
        } finally {
            // Without this, a timed-out launch leaves the awaiter set, so the
            // next attach() would complete it and hand out `anchor` unasked.
            pending = null
        }
    }

    /** The daemon's own output, trimmed, or empty when it cannot be read. */
    private fun daemonLog(): String =
        privilege.exec("cat $DIR/$LOG_FILE 2>/dev/null")?.output?.trim().orEmpty()

    /** Per-projection handle; [close] unwinds it on the host side. */
    class Projection internal constructor(
        private val host: IMirrorHost,
        private val token: Int,
    ) : AutoCloseable {
        // Failures are swallowed, so closing after the host process has died does not throw.
        override fun close() { runCatching { host.stopProjection(token) } }
    }

    /** Per-pane handle; [close] unwinds it on the host side. */
    class Pane internal constructor(
        private val host: IMirrorHost,
        val displayId: Int,
    ) : AutoCloseable {
        /**
         * Reflects only whether the host process's binder is alive, not whether the pane still
         * exists.
         */
        val isAlive: Boolean get() = host.asBinder().isBinderAlive
        fun resize(width: Int, height: Int, densityDpi: Int) {
            runCatching { host.resizePane(displayId, width, height, densityDpi) }
        }
        fun setSurface(surface: Surface) {
            runCatching { host.setPaneSurface(displayId, surface) }
        }
        fun park() { runCatching { host.parkPane(displayId) } }
        fun darken() { runCatching { host.darkenPane(displayId) } }
        /**
         * Like every pane call, a failed host call is ignored, so the pane gives no sign of it.
         */
        override fun close() { runCatching { host.releasePane(displayId) } }
    }

    /** Touch routing into mirror panes. */
    class TouchInjector internal constructor(private val host: IMirrorHost) {
        val isAlive: Boolean get() = host.asBinder().isBinderAlive

        fun inject(displayId: Int, action: Int, x: Float, y: Float, downTime: Long, eventTime: Long): Boolean {
            // Success means only that the binder call did not throw; any return value of
            // injectTouch is discarded.
            val ok = runCatching {
                host.injectTouch(displayId, action, x, y, downTime, eventTime)
            }.onFailure { Log.w(TAG, "injectTouch failed: ${it.message}") }.isSuccess
            return ok
        }

        fun injectPointers(
            displayId: Int,
            action: Int,
            ids: IntArray,
            xs: FloatArray,
            ys: FloatArray,
            downTime: Long,
            eventTime: Long,
        ): Boolean {
            val ok = runCatching {
                host.injectPointers(displayId, action, ids, xs, ys, downTime, eventTime)
            }.onFailure { Log.w(TAG, "injectPointers failed: ${it.message}") }.isSuccess
            return ok
        }
    }

    // Local token passed to the host with each request and returned on attach.
    private val anchor = Binder()

    private companion object {
        const val TAG = "MirrorHostClient"
        const val NO_DISPLAY = -1
        const val NO_TOKEN = -1
        const val PROCESS_NAME = "wolfos_mirror"
        const val DIR = "/data/local/tmp/wolfos"
        const val LOG_FILE = "mirror.log"
        const val AUTHORITY_SUFFIX = ".mirror"

        // UIDs per Android user; dividing our UID by it gives the user id.
        const val PER_USER_RANGE = 100_000

        /** How long a launched daemon may take to attach. */
        const val ATTACH_TIMEOUT_MS = 8_000L

        // Resolved from the class itself, so the name passed to app_process matches the class in
        // the APK.
        val DAEMON_CLASS = MirrorHostDaemon::class.java.name
    }
}
