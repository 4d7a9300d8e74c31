package com.welriro.wolfos.data.privilege

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.StandardOpenOption
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.BeforeClass

/**
 * Starts and stops stubs/device/adbd.py (the car's head unit over ADB) for a test class: a
 * fresh unit under [root], listening on 127.0.0.1:[port]. Test JVMs running at the same time
 * take turns on the port: [start] waits for a lock file that [stop] releases.
 */
class DeviceStandIn(val port: Int = AdbShell.DEFAULT_PORT) {
    val root: File = File(System.getProperty("java.io.tmpdir"), "wolfos-device-test-$port-${ProcessHandle.current().pid()}")
    private var process: Process? = null
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    fun start(): DeviceStandIn {
        takeTurn()
        val script = File(System.getProperty("user.dir"), "stubs/device/adbd.py")
        root.mkdirs()
        val out = File(root, "stdout.txt").apply { delete() }
        val p = ProcessBuilder(
            "python3", script.path, "--port", port.toString(), "--root", root.path, "--reset", "--exit-on-eof",
        ).redirectErrorStream(true).redirectOutput(out).start()
        process = p
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline && p.isAlive && !out.readText().startsWith("READY")) {
            Thread.sleep(50)
        }
        if (!out.readText().startsWith("READY")) {
            stop()
            error("device stand-in did not start: ${out.readText()}")
        }
        return this
    }

    /** Keeps the port free of any unit until [stop], for tests of a car that is not there. */
    fun holdPort(): DeviceStandIn = apply { takeTurn() }

    fun stop() {
        process?.let {
            it.destroy()
            it.waitFor(5, TimeUnit.SECONDS)
        }
        process = null
        runCatching { lock?.release() }
        runCatching { channel?.close() }
        lock = null
        channel = null
    }

    /** A file of the unit's own file system, read from outside (for checks only). */
    fun file(path: String): File = File(root, "fs/" + path.trimStart('/'))

    /** Waits (at most 15 minutes) until no other test JVM holds the unit, then until the port is free. */
    private fun takeTurn() {
        // A fixed path, not java.io.tmpdir: every test JVM on this machine must see the same file.
        val file = File("/tmp", "wolfos-device-$port.lock").toPath()
        val ch = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        val deadline = System.currentTimeMillis() + 900_000
        var held: FileLock? = null
        while (held == null && System.currentTimeMillis() < deadline) {
            held = ch.tryLock() ?: run { Thread.sleep(200); null }
        }
        if (held == null) {
            ch.close()
            error("another test kept the device stand-in's port $port for 15 minutes")
        }
        channel = ch
        lock = held
        val portDeadline = System.currentTimeMillis() + 30_000
        while (!portFree() && System.currentTimeMillis() < portDeadline) Thread.sleep(200)
    }

    private fun portFree(): Boolean = runCatching {
        ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress("127.0.0.1", port)) }
    }.isSuccess

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }
    }
}

/** A test class on the car's stand-in: one unit for the whole class, started before its tests and stopped after. */
abstract class OnTheCar {
    companion object {
        lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic fun startCar() {
            device = DeviceStandIn().start()
        }

        @AfterClass @JvmStatic fun stopCar() = device.stop()
    }

    /** Waits, in real time and at most 30 s, until [done] holds: the unit works at its own pace. */
    protected fun waitForUnit(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(50)
        }
        error("timed out waiting for $what")
    }
}

/** A test class about a car that is not there: no unit listens on the port while its tests run. */
abstract class WithoutTheCar {
    companion object {
        private val noCar = DeviceStandIn()

        @BeforeClass @JvmStatic fun holdThePort() { noCar.holdPort() }

        @AfterClass @JvmStatic fun freeThePort() = noCar.stop()
    }
}
