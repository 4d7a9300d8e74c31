package com.welriro.wolfos.data.privilege

import android.os.IBinder
import java.io.File

/**
 * Any privileged execution backend (ADB or Shizuku).
 *
 * Backends own the *transport* (how commands reach a privileged context).
 */
interface PrivilegedShell {

    /**
     * NONE is what PrivilegeManager reports whenever no backend is active.
     */
    enum class Backend { NONE, ADB, SHIZUKU }

    val isConnected: Boolean
    val backend: Backend

    /**
     * UID of the privileged context (0 for root, 2000 for adb-shell).
     * -1 if not known.
     */
    val uid: Int

    /**
     * Brings the backend up; returns whether it is connected. Safe to call
     * repeatedly.
     */
    suspend fun connect(): Boolean

    /**
     * Synchronous exec. `null` if no shell is connected.
     */
    fun exec(command: String, timeoutMs: Long = EXEC_TIMEOUT_MS): ExecResult?

    /**
     * Like [exec] but may drop the request (returning null) when the backend
     * is busy rather than queueing behind it. Defaults to plain [exec].
     */
    fun execDroppable(command: String): ExecResult? = exec(command)

    /**
     * Like [exec] but returns raw stdout without UTF-8 decoding. Use for
     * binary commands (e.g. `screencap -p`) where charset round-trip would
     * corrupt high bytes. Returns `null` if no shell is connected or the
     * command failed.
     */
    fun execBytes(command: String): ByteArray?

    /**
     * Runs [command] through the shell with stdout delivered incrementally to
     * [onStdout] as bytes arrive. Returns an [AutoCloseable] handle whose
     * `close()` shuts the channel; [onExit] is called when the stream ends.
     * `null` if no shell is connected or this backend has no streaming channel.
     */
    fun streamShell(
        command: String,
        onStdout: (ByteArray) -> Unit,
        onExit: () -> Unit = {},
    ): AutoCloseable?

    /**
     * Pushes a local file to a device path.
     */
    fun pushFile(local: File, remotePath: String, timeoutMs: Long = PUSH_TIMEOUT_MS): Boolean

    /**
     * Runs [command] with [source] fed to its stdin. Defaults to `null` for
     * backends without a file-to-process pipe.
     */
    fun execWithInput(command: String, source: File, timeoutMs: Long = PUSH_TIMEOUT_MS): ExecResult? = null

    /**
     * Delivers a tap to an explicit display via `input -d`. Default impl
     * routes through [exec]; implementations can override.
     */
    fun injectTap(displayId: Int, x: Int, y: Int): Boolean {
        // A null result (no shell connected) and a failed command both return false.
        val r = exec("input -d $displayId tap $x $y")
        return r?.success == true
    }

    /** Drag from (x1,y1) to (x2,y2) over [durationMs] milliseconds. */
    fun injectSwipe(displayId: Int, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int): Boolean {
        // The timeout grows with the gesture so a long swipe keeps the usual 4 s margin; for
        // example, 500 ms gives 4500 ms.
        val r = exec("input -d $displayId swipe $x1 $y1 $x2 $y2 $durationMs", timeoutMs = durationMs.toLong() + 4_000L)
        return r?.success == true
    }

    /**
     * First trimmed line of `am get-current-user` output that parses as an
     * integer; `null` if the command fails or returns no number.
     */
    fun currentUserId(): Int? {
        val r = exec("am get-current-user") ?: return null
        // Lines are trimmed and non-numeric ones skipped, so output "warning\n 10 \n" yields 10;
        // null output or no numeric line yields null.
        return r.output?.lineSequence()?.map { it.trim() }?.firstOrNull { it.toIntOrNull() != null }?.toIntOrNull()
    }

    /**
     * Force-stops [packageName] via `am force-stop`.
     */
    fun forceStop(packageName: String): Boolean {
        val r = exec("am force-stop $packageName")
        return r?.success == true
    }

    /**
     * The backend's live `IBinder` to the host-side mirror. `null` when this
     * backend has no such binder.
     */
    fun mirrorHost(): IBinder? = null

    fun disconnect()

    companion object {
        const val UID_ROOT: Int = 0
        const val UID_SHELL: Int = 2000
        // PrivilegeManager reports this same value while no backend is connected.
        const val UID_UNKNOWN: Int = -1
        // Default for exec(); injectSwipe adds the same 4 s to the gesture duration.
        const val EXEC_TIMEOUT_MS = 4_000L
        const val CAPTURE_TIMEOUT_MS = 6_000L
        const val HANDSHAKE_TIMEOUT_MS = 20_000L

        /** Default ceiling for [pushFile] and [execWithInput]. */
        const val PUSH_TIMEOUT_MS = 120_000L
    }
}
