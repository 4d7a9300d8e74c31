package com.welriro.wolfos.data.privilege

import android.content.Context
import android.util.Log
import dadb.AdbKeyPair
import dadb.AdbShellPacket
import dadb.AdbShellStream
import dadb.Dadb
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [PrivilegedShell] over an ADB connection to the local adbd, running as uid 2000.
 *
 * Commands run on one of two thread pools: a quick lane for commands with short
 * timeouts and a slow lane for longer commands and file pushes. The quick lane has
 * a bounded queue, so a backlog turns into an explicit failure. An I/O failure
 * drops the connection; the next connect() reopens it.
 */
class AdbShell(context: Context) : PrivilegedShell {

    private val appContext = context.applicationContext
    private val keyFile = File(appContext.filesDir, "adbkey")
    private val pubKeyFile = File(appContext.filesDir, "adbkey.pub")

    @Volatile
    private var connection: Dadb? = null

    /** QUICK: commands with short timeouts. SLOW: longer commands and file pushes. */
    enum class Lane { QUICK, SLOW }

    /**
     * Core and maximum sizes are equal, so the keep-alive of 0 never retires threads. The queue
     * holds at most QUICK_QUEUE waiting commands.
     */
    private val quick = ThreadPoolExecutor(
        PARALLEL_COMMANDS, PARALLEL_COMMANDS,
        0L, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(QUICK_QUEUE),
        daemonThreads("adb-quick")
    )
    /**
     * The slow lane has an unbounded queue, so slow commands wait instead of being rejected.
     */
    private val slow = Executors.newFixedThreadPool(SLOW_COMMANDS, daemonThreads("adb-slow"))

    override val isConnected: Boolean
        get() = connection != null
    override val backend: PrivilegedShell.Backend
        get() = if (isConnected) PrivilegedShell.Backend.ADB else PrivilegedShell.Backend.NONE

    /** The ADB shell runs as uid 2000. */
    override val uid: Int
        get() = if (isConnected) 2000 else -1

    override suspend fun connect(): Boolean = connect(DEFAULT_HOST, DEFAULT_PORT)

    suspend fun connect(host: String, port: Int): Boolean = withContext(Dispatchers.IO) {
        if (connection != null) return@withContext true
        // Connect on a throwaway daemon thread with a hard deadline, so a stuck
        // connect cannot hold up the caller.
        val createdHere = java.util.concurrent.atomic.AtomicReference<Dadb?>(null)
        // A new executor is made for each attempt. Its daemon thread cannot keep the process alive
        // if it is stuck.
        val connector = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "adb-connect").apply { isDaemon = true }
        }
        try {
            val attempt = connector.submit(java.util.concurrent.Callable {
                connectOnThread(host, port, createdHere)
            })
            // The 20 s deadline covers key loading or generation, the socket connect and the echo
            // round trip.
            runCatching { attempt.get(20_000, TimeUnit.MILLISECONDS) }
                .onSuccess {
                    synchronized(this@AdbShell) {
                        if (connection == null) connection = it else runCatching { it.close() }
                    }
                    Log.d(TAG, "adb connected to $host:$port")
                }
                .onFailure {
                    Log.w(TAG, "adb connect failed: ${it.javaClass.simpleName}: ${it.message}")
                    attempt.cancel(true)
                    // This closes a client that the abandoned attempt had already created. The
                    // connection field is never set on this path.
                    runCatching { createdHere.get()?.close() }
                }
                .isSuccess
        } finally {
            // Shut down without joining; a wedged connector thread is abandoned.
            connector.shutdown()
        }
    }

    private fun connectOnThread(
        host: String,
        port: Int,
        createdHere: java.util.concurrent.atomic.AtomicReference<Dadb?>
    ): Dadb {
        val keyPair = loadOrCreateKeyPair()
        val client = Dadb.create(host, port, keyPair, CONNECT_TIMEOUT_MS, SOCKET_TIMEOUT_MS)
        // The client is recorded before the test command, so a failed or timed-out check can still
        // be closed by connect().
        createdHere.set(client)
        // Prove the connection end to end before declaring success.
        client.shell("echo ready")
        return client
    }

    override fun exec(command: String, timeoutMs: Long): ExecResult? {
        val shell = connection ?: return null
        val opened = AtomicReference<AutoCloseable?>(null)
        val result = runCatching {
            await(laneFor(timeoutMs), timeoutMs, opened) {
                openOrGiveUp(shell, command, opened).use { stream ->
                    val response = stream.readAll()
                    ExecResult(response.exitCode, response.allOutput)
                }
            }
        }
        if (result.isFailure) {
            Log.w(TAG, "exec [$command] failed: ${result.exceptionOrNull()?.message}")
            // The failure is known to hold an exception here, so the non-null assertion cannot
            // throw.
            dropIfBroken(shell, result.exceptionOrNull()!!)
        }
        return result.getOrNull()
    }

    /**
     * Best effort: if [DROP_AT] or more commands are already waiting in the quick
     * lane, skip the command instead of queuing behind them.
     */
    override fun execDroppable(command: String): ExecResult? {
        if (connection == null) return null
        // The queue size is a snapshot without locking, so the skip decision is approximate.
        if (quick.queue.size >= DROP_AT) {
            Log.d(TAG, "dropping [$command]: ${quick.queue.size} commands waiting")
            return null
        }
        return exec(command)
    }

    override fun pushFile(local: File, remotePath: String, timeoutMs: Long): Boolean {
        val shell = connection ?: return false
        val result = runCatching {
            await(slow, timeoutMs, AtomicReference(null)) {
                shell.push(local, remotePath)
                true
            }
        }
        if (result.isFailure) {
            Log.w(TAG, "push [${local.name} -> $remotePath] failed: ${result.exceptionOrNull()?.message}")
            dropIfBroken(shell, result.exceptionOrNull()!!)
        }
        return result.getOrDefault(false)
    }

    override fun execBytes(command: String): ByteArray? {
        val shell = connection ?: return null
        val opened = AtomicReference<AutoCloseable?>(null)
        val result = runCatching {
            // A 6 000 ms timeout is above the 4 000 ms limit, so execBytes always runs in the slow
            // lane.
            await(laneFor(6_000L), 6_000L, opened) {
                openOrGiveUp(shell, command, opened).use { stream ->
                    val collected = java.io.ByteArrayOutputStream()
                    // Only stdout bytes are kept; any other packet, such as stderr, is discarded.
                    loop@ while (true) {
                        when (val packet = stream.read()) {
                            is AdbShellPacket.StdOut -> collected.write(packet.payload)
                            is AdbShellPacket.Exit -> break@loop
                            else -> Unit
                        }
                    }
                    collected.toByteArray()
                }
            }
        }
        if (result.isFailure) {
            Log.w(TAG, "execBytes [$command] failed: ${result.exceptionOrNull()?.message}")
            dropIfBroken(shell, result.exceptionOrNull()!!)
        }
        return result.getOrNull()
    }

    override fun execWithInput(command: String, source: File, timeoutMs: Long): ExecResult? {
        val shell = connection ?: return null
        val opened = AtomicReference<AutoCloseable?>(null)
        val result = runCatching {
            await(laneFor(timeoutMs), timeoutMs, opened) {
                openOrGiveUp(shell, command, opened).use { stream ->
                    // Feed the file to the command's stdin (packet id 0) in chunks.
                    FileInputStream(source).use { input ->
                        val buffer = ByteArray(STDIN_CHUNK_BYTES)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            // copyOf(count) sends only the bytes actually read. A 150 KiB file
                            // goes out as 64, 64 and 22 KiB chunks, and an empty file sends only
                            // the close.
                            stream.write(0, buffer.copyOf(count))
                        }
                    }
                    // Close stdin (packet id 3) so the remote command sees end of input.
                    stream.write(3)
                    val response = stream.readAll()
                    ExecResult(response.exitCode, response.allOutput)
                }
            }
        }
        if (result.isFailure) {
            Log.w(TAG, "execWithInput [$command] failed: ${result.exceptionOrNull()?.message}")
            dropIfBroken(shell, result.exceptionOrNull()!!)
        }
        return result.getOrNull()
    }

    /**
     * Reads the stdout of [command] on a daemon thread until it exits or the
     * returned handle is closed; [onExit] runs only if the handle was not closed.
     */
    override fun streamShell(
        command: String,
        onStdout: (ByteArray) -> Unit,
        onExit: () -> Unit
    ): AutoCloseable? {
        val shell = connection ?: run {
            Log.w(TAG, "streamShell: no connection for [$command]")
            return null
        }
        val stream = runCatching { shell.openShell(command) }
            .onFailure {
                Log.w(TAG, "streamShell openShell failed [$command]: ${it.javaClass.simpleName}: ${it.message}")
            }
            .getOrNull() ?: return null
        Log.d(TAG, "streamShell opened [$command]")
        val closed = AtomicBoolean(false)
        val reader = Thread {
            try {
                loop@ while (!Thread.currentThread().isInterrupted) {
                    when (val packet = stream.read()) {
                        is AdbShellPacket.StdOut -> onStdout(packet.payload)
                        is AdbShellPacket.Exit -> break@loop
                        else -> Unit
                    }
                }
            } catch (e: Throwable) {
                Log.d(TAG, "streamShell ended: ${e.message}")
            }
            // onExit runs after a normal exit, a read error or an interrupt, but only when the
            // handle was not closed.
            if (!closed.get()) onExit()
        }.apply {
            isDaemon = true
            name = "adb-stream"
            start()
        }
        return AutoCloseable {
            closed.set(true)
            // Closing the stream makes a blocked read throw, which is caught below. closed is set
            // first, so onExit is skipped.
            reader.interrupt()
            runCatching { stream.close() }
        }
    }

    override fun disconnect() {
        // Close errors are ignored, and the field is cleared either way, so isConnected becomes
        // false.
        runCatching { connection?.close() }
        connection = null
    }

    /**
     * Runs [task] in [lane], waiting at most [QUEUE_WAIT_MS] (quick lane) or
     * [timeoutMs] (slow lane) for it to start and [timeoutMs] for its result. On
     * any failure the task is cancelled and whatever stream it opened is closed.
     */
    private fun <T> await(
        lane: ExecutorService,
        timeoutMs: Long,
        opened: AtomicReference<AutoCloseable?>,
        task: () -> T
    ): T {
        val started = CountDownLatch(1)
        val future = try {
            lane.submit(Callable {
                started.countDown()
                task()
            })
        } catch (e: RejectedExecutionException) {
            // The quick lane rejects a submit once 3 commands are running and 12 are queued, so
            // the 16th waiting command fails here. The rejection is thrown as a TimeoutException,
            // so dropIfBroken keeps the connection.
            throw TimeoutException("the shell is busy (${quick.queue.size} commands waiting)")
        }
        // The quick lane gives a command only QUEUE_WAIT_MS to start, while the slow lane allows
        // timeoutMs to start and timeoutMs more to finish. A slow command with a 10 000 ms timeout
        // can therefore hold its caller for up to 20 s.
        val waited = if (lane === quick) QUEUE_WAIT_MS else timeoutMs
        return try {
            if (!started.await(waited, TimeUnit.MILLISECONDS)) {
                throw TimeoutException("queued for ${waited}ms behind other commands")
            }
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Throwable) {
            // Cancelling interrupts the worker, which openOrGiveUp checks. Closing the opened
            // stream is what ends a read that an interrupt alone cannot end.
            future.cancel(true)
            runCatching { opened.get()?.close() }
            throw e
        }
    }

    /**
     * Opens a shell unless the caller already gave up on this command while
     * waiting for the lane. The stream is stored in [opened] as soon as it exists,
     * so a caller that gives up can close it.
     */
    private fun openOrGiveUp(
        shell: Dadb,
        command: String,
        opened: AtomicReference<AutoCloseable?>
    ): AdbShellStream {
        if (Thread.currentThread().isInterrupted) {
            throw InterruptedException("given up before [$command] started")
        }
        val stream = shell.openShell(command)
        opened.set(stream)
        // await may have run its close before the stream was stored in opened. This second check
        // closes a stream that was opened after the caller had already given up.
        if (Thread.currentThread().isInterrupted) {
            runCatching { stream.close() }
            throw InterruptedException("given up as [$command] started")
        }
        return stream
    }

    /**
     * For example, 4 000 ms runs in the quick lane and 4 001 ms in the slow lane.
     */
    private fun laneFor(timeoutMs: Long): ExecutorService =
        if (poolFor(timeoutMs) == Lane.QUICK) quick else slow

    /**
     * Drops the shared connection when [error], or the cause of an
     * ExecutionException, is an IOException; the next connect() reopens it.
     * Timeouts keep the connection.
     */
    private fun dropIfBroken(shell: Dadb, error: Throwable) {
        // future.get wraps task failures in ExecutionException, so the cause is unwrapped first.
        // Timeouts, interrupts and rejections are not IOExceptions and leave the connection in
        // place.
        val cause = (error as? ExecutionException)?.cause ?: error
        if (cause !is IOException) return
        // Only the connection this command used is dropped. A late failure from an older
        // connection never closes one that a later connect() opened.
        if (connection === shell) {
            connection = null
            runCatching { shell.close() }
            Log.w(TAG, "adb connection lost (${cause.javaClass.simpleName}); the next connect() reopens it")
        }
    }

    /** Loads the persisted ADB key, generating one on first use. */
    private fun loadOrCreateKeyPair(): AdbKeyPair {
        // If either key file is missing, both are generated again, replacing the one that
        // remained.
        if (!keyFile.exists() || !pubKeyFile.exists()) {
            AdbKeyPair.generate(keyFile, pubKeyFile)
        }
        return AdbKeyPair.read(keyFile, pubKeyFile)
    }

    companion object {
        private const val TAG = "AdbShell"

        private const val CONNECT_TIMEOUT_MS = 3000
        private const val SOCKET_TIMEOUT_MS = 0
        /** Default adbd port. */
        const val DEFAULT_PORT = 5555
        const val DEFAULT_HOST = "127.0.0.1"
        /** Parallel quick commands. */
        private const val PARALLEL_COMMANDS = 3

        private const val QUICK_QUEUE = 12
        /** Parallel slow commands. */
        private const val SLOW_COMMANDS = 2

        /** If this many commands are already waiting in the quick lane, droppable commands are skipped. */
        private const val DROP_AT = 6
        private const val QUEUE_WAIT_MS = 2_000L
        /** Per-chunk write size over a stdin pipe. */
        private const val STDIN_CHUNK_BYTES = 64 * 1024

        /** Timeouts up to 4 s run in the quick lane, longer ones in the slow lane. */
        fun poolFor(timeoutMs: Long): Lane =
            if (timeoutMs <= 4_000) Lane.QUICK else Lane.SLOW

        private fun daemonThreads(name: String) =
            ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }
    }
}
