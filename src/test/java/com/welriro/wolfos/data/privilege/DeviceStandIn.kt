package com.welriro.wolfos.data.privilege

import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/**
 * Starts and stops stubs/device/adbd.py (the car's head unit over ADB) for a test class: a
 * fresh unit under [root], listening on 127.0.0.1:[port].
 */
class DeviceStandIn(val port: Int = AdbShell.DEFAULT_PORT) {
    val root: File = File(System.getProperty("java.io.tmpdir"), "wolfos-device-test-$port-${ProcessHandle.current().pid()}")
    private var process: Process? = null

    fun start(): DeviceStandIn {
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
        check(out.readText().startsWith("READY")) { "device stand-in did not start: ${out.readText()}" }
        return this
    }

    fun stop() {
        process?.let {
            it.destroy()
            it.waitFor(5, TimeUnit.SECONDS)
        }
        process = null
    }

    /** A file of the unit's own file system, read from outside (for checks only). */
    fun file(path: String): File = File(root, "fs/" + path.trimStart('/'))

    companion object {
        fun freePort(): Int = ServerSocket(0).use { it.localPort }
    }
}
