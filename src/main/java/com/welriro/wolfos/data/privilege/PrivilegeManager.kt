package com.welriro.wolfos.data.privilege

import android.content.Context
import android.os.IBinder
import android.util.Log
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Selects and owns a privilege backend. Prefers [ShizukuShell], falls back
 * to [AdbShell].
 *
 * `backendState` is exposed so observers can follow which backend is active.
 */
class PrivilegeManager(
    private val shizuku: PrivilegedShell,
    private val adb: PrivilegedShell,
) : PrivilegedShell {

    constructor(context: Context) : this(ShizukuShell(context), AdbShell(context))

    /**
     * Process-scoped and never cancelled, so a resolution outlives the caller
     * that started it.
     */
    private val connectScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val connectLock = Mutex()

    /**
     * The in-flight backend resolution. Concurrent [connect] callers all
     * `await()` this one instead of racing; replaced once it is no longer active.
     */
    private var attempt: Deferred<Boolean>? = null

    /**
     * Volatile because resolve() writes it on an IO thread while getters and exec calls read it
     * without the lock.
     */
    @Volatile private var active: PrivilegedShell? = null
    private val _backendState = MutableStateFlow(PrivilegedShell.Backend.NONE)
    val backendState: StateFlow<PrivilegedShell.Backend> = _backendState.asStateFlow()

    override val isConnected: Boolean get() = current() != null
    override val backend: PrivilegedShell.Backend get() = current()?.backend ?: PrivilegedShell.Backend.NONE
    /**
     * -1 matches PrivilegedShell.UID_UNKNOWN.
     */
    override val uid: Int get() = current()?.uid ?: -1

    /**
     * Returns early without the lock when a healthy backend is already active; the check is
     * repeated under the lock because another caller may have connected while this one waited.
     */
    override suspend fun connect(): Boolean {
        if (current() != null) return true
        // Join the running attempt or start a new one; any failure counts as "not connected".
        val running = connectLock.withLock {
            if (current() != null) return true
            // A finished attempt is never reused, whether it succeeded or failed, so a call after
            // a failed resolution starts a fresh one.
            val inFlight = attempt?.takeIf { it.isActive }
                ?: connectScope.async { resolve() }.also { attempt = it }
            inFlight
        }
        // The await runs outside the lock so joiners don't block each other; an exception thrown
        // by resolve() surfaces here and is reported as false, while a cancelled caller stays
        // cancelled.
        return try {
            running.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    /** Owns the actual backend selection, run exactly once per [attempt]. */
    private suspend fun resolve(): Boolean {
        // Order sets precedence: adb is tried only when shizuku's connect() returns false.
        for (candidate in listOf<PrivilegedShell>(shizuku, adb)) {
            if (candidate.connect()) {
                synchronized(this) {
                    active = candidate
                    _backendState.value = candidate.backend
                }
                Log.d(TAG, "privilege via ${candidate.backend} (uid=${candidate.uid})")
                return true
            }
        }
        active = null
        _backendState.value = PrivilegedShell.Backend.NONE
        Log.w(TAG, "no privilege backend available")
        return false
    }

    /**
     * Every delegate yields null or false when no healthy backend is active.
     */
    override fun exec(command: String, timeoutMs: Long): ExecResult? = current()?.exec(command, timeoutMs)

    override fun execDroppable(command: String): ExecResult? = current()?.execDroppable(command)
    override fun execBytes(command: String): ByteArray? = current()?.execBytes(command)
    override fun streamShell(command: String, onStdout: (ByteArray) -> Unit, onExit: () -> Unit): AutoCloseable? =
        current()?.streamShell(command, onStdout, onExit)
    override fun pushFile(local: File, remotePath: String, timeoutMs: Long): Boolean =
        current()?.pushFile(local, remotePath, timeoutMs) ?: false
    override fun execWithInput(command: String, source: File, timeoutMs: Long): ExecResult? =
        current()?.execWithInput(command, source, timeoutMs)
    override fun injectTap(displayId: Int, x: Int, y: Int): Boolean =
        current()?.injectTap(displayId, x, y) ?: false
    override fun injectSwipe(displayId: Int, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int): Boolean =
        current()?.injectSwipe(displayId, x1, y1, x2, y2, durationMs) ?: false
    override fun currentUserId(): Int? = current()?.currentUserId()
    override fun forceStop(packageName: String): Boolean = current()?.forceStop(packageName) ?: false
    override fun mirrorHost(): IBinder? = current()?.mirrorHost()

    override fun disconnect() {
        active?.disconnect()
        active = null
        _backendState.value = PrivilegedShell.Backend.NONE
    }

    /**
     * Returns the active backend, checking health. If the current backend has
     * gone down, drop it so the next [connect] re-establishes.
     */
    private fun current(): PrivilegedShell? {
        // Calling this has side effects: any getter or exec call can clear a dead backend and push
        // NONE to backendState.
        val b = active ?: return null
        if (b.isConnected) return b
        Log.w(TAG, "${b::class.java.simpleName} backend went down")
        synchronized(this) {
            if (active === b) {
                active = null
                _backendState.value = PrivilegedShell.Backend.NONE
            }
        }
        return active?.takeIf { it.isConnected }
    }

    private companion object {
        const val TAG = "PrivilegeManager"
    }
}
