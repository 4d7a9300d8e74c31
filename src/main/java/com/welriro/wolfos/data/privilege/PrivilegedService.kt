package com.welriro.wolfos.data.privilege

import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import com.welriro.wolfos.data.mirror.MirrorHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.system.exitProcess

/**
 * The Shizuku user service behind [ShizukuShell]: runs in its own app_process as root or shell
 * and does each [IPrivilegedService] call there, commands through `sh -c`.
 */
class PrivilegedService : IPrivilegedService.Stub() {

    private val streams = ConcurrentHashMap<Int, Process>()
    private val nextStream = AtomicInteger(1)
    private val injector: InputInjector? by lazy { InputInjector.resolve() }
    private val host: MirrorHost by lazy { MirrorHost(SystemContext.orNull()) }

    /** Output (stdout and stderr) and exit code; null when it outlives [timeoutMs]. */
    override fun exec(command: String, timeoutMs: Long): ExecResult? = run(command, null, timeoutMs)

    override fun execWithInput(command: String, input: ParcelFileDescriptor?, timeoutMs: Long): ExecResult? =
        run(command, input?.let { ParcelFileDescriptor.AutoCloseInputStream(it) }, timeoutMs)

    private fun run(command: String, input: InputStream?, timeoutMs: Long): ExecResult? {
        val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
        val output = ByteArrayOutputStream()
        val reader = pump(process.inputStream, output)
        if (input != null) pump(input, process.outputStream) else process.outputStream.close()
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            return null
        }
        reader.join(DRAIN_MS)
        return ExecResult(process.exitValue(), output.toString(Charsets.UTF_8.name()))
    }

    /** Copies [from] into [to] on a daemon thread, closing both at the end. */
    private fun pump(from: InputStream, to: OutputStream): Thread = Thread {
        runCatching { from.use { src -> to.use { dst -> src.copyTo(dst) } } }
    }.apply { isDaemon = true; start() }

    override fun execStream(command: String, out: ParcelFileDescriptor?): Int {
        if (out == null) return -1
        val process = runCatching { ProcessBuilder("sh", "-c", command).start() }
            .getOrElse {
                out.close()
                return -1
            }
        val id = nextStream.getAndIncrement()
        streams[id] = process
        Thread {
            runCatching {
                process.inputStream.use { src ->
                    ParcelFileDescriptor.AutoCloseOutputStream(out).use { dst ->
                        val buffer = ByteArray(STREAM_BUFFER)
                        while (true) {
                            val n = src.read(buffer)
                            if (n < 0) break
                            dst.write(buffer, 0, n)
                            dst.flush()
                        }
                    }
                }
            }
            process.destroy()
            streams.remove(id)
        }.apply { isDaemon = true; start() }
        return id
    }

    override fun stopStream(streamId: Int) {
        streams.remove(streamId)?.destroyForcibly()
    }

    override fun writeFile(input: ParcelFileDescriptor?, path: String): Boolean {
        if (input == null) return false
        return runCatching {
            ParcelFileDescriptor.AutoCloseInputStream(input).use { src ->
                File(path).outputStream().use { dst -> src.copyTo(dst) }
            }
            true
        }.onFailure { Log.w(TAG, "writeFile $path failed: ${it.message}") }.getOrDefault(false)
    }

    override fun forceStop(pkg: String): Boolean = exec("am force-stop $pkg", COMMAND_TIMEOUT_MS)?.success == true

    override fun injectTap(x: Int, y: Int, displayId: Int): Boolean =
        exec("input -d $displayId tap $x $y", COMMAND_TIMEOUT_MS)?.success == true

    /**
     * A finger from (fromX, fromY) to (toX, toY) on the default display, moved in [steps] even
     * steps over [durationMs]; `input swipe` where injection is not available.
     */
    override fun injectSwipe(fromX: Int, fromY: Int, toX: Int, toY: Int, durationMs: Int, steps: Int): Boolean {
        val touch = injector
            ?: return exec("input swipe $fromX $fromY $toX $toY $durationMs", durationMs + COMMAND_TIMEOUT_MS)
                ?.success == true
        val count = steps.coerceAtLeast(1)
        val down = SystemClock.uptimeMillis()
        var ok = touch.touch(DEFAULT_DISPLAY, MotionEvent.ACTION_DOWN, fromX.toFloat(), fromY.toFloat(), down, down)
        for (i in 1..count) {
            SystemClock.sleep(durationMs.toLong() / count)
            val x = fromX + (toX - fromX) * i.toFloat() / count
            val y = fromY + (toY - fromY) * i.toFloat() / count
            ok = touch.touch(DEFAULT_DISPLAY, MotionEvent.ACTION_MOVE, x, y, down, SystemClock.uptimeMillis()) && ok
        }
        val up = SystemClock.uptimeMillis()
        return touch.touch(DEFAULT_DISPLAY, MotionEvent.ACTION_UP, toX.toFloat(), toY.toFloat(), down, up) && ok
    }

    /** First integer line of `am get-current-user`, -1 when there is none. */
    override fun currentUserId(): Int =
        exec("am get-current-user", COMMAND_TIMEOUT_MS)?.output?.lineSequence()
            ?.map { it.trim() }?.firstNotNullOfOrNull { it.toIntOrNull() } ?: -1

    override fun mirrorHost(): IBinder = host.asBinder()

    override fun destroy() {
        streams.values.forEach { it.destroyForcibly() }
        exitProcess(0)
    }

    private companion object {
        const val TAG = "PrivilegedService"
        const val COMMAND_TIMEOUT_MS = 4_000L
        const val DRAIN_MS = 1_000L
        const val DEFAULT_DISPLAY = 0
        const val STREAM_BUFFER = 16 * 1024
    }
}
