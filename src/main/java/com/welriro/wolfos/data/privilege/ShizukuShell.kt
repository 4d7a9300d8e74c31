package com.welriro.wolfos.data.privilege

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.util.Log
import com.welriro.wolfos.BuildConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import rikka.shizuku.Shizuku

/**
 * [PrivilegedShell] through Shizuku: binds [PrivilegedService] as a Shizuku user service (running
 * as root or shell) and maps each call onto its [IPrivilegedService] binder. Without a running
 * Shizuku, [connect] answers false at once so the next backend gets its turn.
 */
class ShizukuShell(context: Context) : PrivilegedShell {

    private val appContext = context.applicationContext

    @Volatile
    private var service: IPrivilegedService? = null

    @Volatile
    private var bound: CompletableDeferred<IPrivilegedService?>? = null

    private val serviceArgs = Shizuku.UserServiceArgs(ComponentName(appContext, PrivilegedService::class.java))
        .daemon(false)
        .processNameSuffix(PROCESS_SUFFIX)
        .debuggable(BuildConfig.DEBUG)
        .version(BuildConfig.VERSION_CODE)

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val remote = binder?.takeIf { it.pingBinder() }?.let { IPrivilegedService.Stub.asInterface(it) }
            service = remote
            bound?.complete(remote)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    override val isConnected: Boolean
        get() = service?.asBinder()?.isBinderAlive == true
    override val backend: PrivilegedShell.Backend
        get() = if (isConnected) PrivilegedShell.Backend.SHIZUKU else PrivilegedShell.Backend.NONE
    override val uid: Int
        get() = if (isConnected) runCatching { Shizuku.getUid() }.getOrDefault(-1) else -1

    override suspend fun connect(): Boolean {
        if (isConnected) return true
        // No Shizuku binder: answer at once.
        if (!runCatching { Shizuku.pingBinder() }.getOrDefault(false)) return false
        if (Shizuku.isPreV11()) return false
        return withTimeoutOrNull(PrivilegedShell.HANDSHAKE_TIMEOUT_MS) {
            permitted() && bind()
        } ?: false
    }

    /** Shizuku's permission for this app, asking the user when not granted yet. */
    private suspend fun permitted(): Boolean {
        if (Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED) return true
        if (Shizuku.shouldShowRequestPermissionRationale()) return false // denied for good
        val answer = CompletableDeferred<Boolean>()
        val listener = Shizuku.OnRequestPermissionResultListener { code, result ->
            if (code == PERMISSION_REQUEST) answer.complete(result == PackageManager.PERMISSION_GRANTED)
        }
        Shizuku.addRequestPermissionResultListener(listener)
        return try {
            Shizuku.requestPermission(PERMISSION_REQUEST)
            answer.await()
        } finally {
            Shizuku.removeRequestPermissionResultListener(listener)
        }
    }

    private suspend fun bind(): Boolean {
        val deferred = CompletableDeferred<IPrivilegedService?>()
        bound = deferred
        return try {
            Shizuku.bindUserService(serviceArgs, connection)
            deferred.await() != null
        } finally {
            bound = null
        }
    }

    private inline fun <T> call(what: String, block: (IPrivilegedService) -> T): T? {
        val s = service ?: return null
        return runCatching { block(s) }
            .onFailure { Log.w(TAG, "$what failed: ${it.message}") }
            .getOrNull()
    }

    override fun exec(command: String, timeoutMs: Long): ExecResult? = call("exec [$command]") {
        it.exec(command, timeoutMs)
    }

    override fun execBytes(command: String): ByteArray? {
        val pipe = ParcelFileDescriptor.createPipe()
        val id = call("execBytes [$command]") { it.execStream(command, pipe[1]) }
        pipe[1].close()
        if (id == null || id < 0) {
            pipe[0].close()
            return null
        }
        // The service closes its write end when the command ends; read until then, within the
        // capture deadline.
        val out = ByteArrayOutputStream()
        val reader = Thread {
            runCatching { ParcelFileDescriptor.AutoCloseInputStream(pipe[0]).use { it.copyTo(out) } }
        }.apply { isDaemon = true; start() }
        reader.join(PrivilegedShell.CAPTURE_TIMEOUT_MS)
        if (reader.isAlive) {
            call("stopStream") { it.stopStream(id) }
            runCatching { pipe[0].close() }
            return null
        }
        return out.toByteArray()
    }

    override fun streamShell(
        command: String,
        onStdout: (ByteArray) -> Unit,
        onExit: () -> Unit,
    ): AutoCloseable? {
        val pipe = ParcelFileDescriptor.createPipe()
        val id = call("streamShell [$command]") { it.execStream(command, pipe[1]) }
        pipe[1].close()
        if (id == null || id < 0) {
            pipe[0].close()
            return null
        }
        val closed = AtomicBoolean(false)
        val input = ParcelFileDescriptor.AutoCloseInputStream(pipe[0])
        Thread {
            try {
                val buffer = ByteArray(STREAM_BUFFER)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    if (n > 0) onStdout(buffer.copyOf(n))
                }
            } catch (e: Throwable) {
                Log.d(TAG, "streamShell ended: ${e.message}")
            }
            runCatching { input.close() }
            if (!closed.get()) onExit()
        }.apply {
            isDaemon = true
            name = "shizuku-stream"
            start()
        }
        return AutoCloseable {
            closed.set(true)
            call("stopStream") { it.stopStream(id) }
            runCatching { input.close() }
        }
    }

    override fun pushFile(local: File, remotePath: String, timeoutMs: Long): Boolean {
        val source = runCatching { ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY) }
            .getOrNull() ?: return false
        return source.use { pfd -> call("push [$remotePath]") { it.writeFile(pfd, remotePath) } } ?: false
    }

    override fun execWithInput(command: String, source: File, timeoutMs: Long): ExecResult? {
        val input = runCatching { ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY) }
            .getOrNull() ?: return null
        return input.use { pfd -> call("execWithInput [$command]") { it.execWithInput(command, pfd, timeoutMs) } }
    }

    // The service takes (x, y, display).
    override fun injectTap(displayId: Int, x: Int, y: Int): Boolean =
        call("injectTap") { it.injectTap(x, y, displayId) } ?: false

    /**
     * The service's swipe has no display: it serves the default display, any other display goes
     * through `input -d`.
     */
    override fun injectSwipe(displayId: Int, x1: Int, y1: Int, x2: Int, y2: Int, durationMs: Int): Boolean {
        if (displayId != DEFAULT_DISPLAY) return super.injectSwipe(displayId, x1, y1, x2, y2, durationMs)
        val steps = (durationMs / FRAME_MS).coerceAtLeast(1)
        return call("injectSwipe") { it.injectSwipe(x1, y1, x2, y2, durationMs, steps) } ?: false
    }

    override fun currentUserId(): Int? = call("currentUserId") { it.currentUserId() }?.takeIf { it >= 0 }

    override fun forceStop(packageName: String): Boolean =
        call("forceStop [$packageName]") { it.forceStop(packageName) } ?: false

    override fun mirrorHost(): IBinder? = call("mirrorHost") { it.mirrorHost() }

    override fun disconnect() {
        if (service == null) return
        runCatching { Shizuku.unbindUserService(serviceArgs, connection, true) }
        service = null
    }

    private companion object {
        const val TAG = "ShizukuShell"
        const val PROCESS_SUFFIX = "privileged"
        const val PERMISSION_REQUEST = 0x5a1
        const val DEFAULT_DISPLAY = 0
        /** One swipe step per 60 Hz frame. */
        const val FRAME_MS = 16
        const val STREAM_BUFFER = 16 * 1024
    }
}
