package com.welriro.wolfos.data.privilege

import android.app.Application
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The privileged shell as the app builds it (PrivilegeManager(context): Shizuku, then ADB),
 * against the car's stand-in (stubs/device) on 127.0.0.1:5555.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class PrivilegeManagerTest : OnTheCar() {

    private lateinit var privilege: PrivilegeManager

    @Before
    fun connect() {
        privilege = PrivilegeManager(RuntimeEnvironment.getApplication())
        assertTrue("connects to the unit", runBlocking { privilege.connect() })
    }

    @Test
    fun connectFallsBackToAdbWhenNoShizukuAnswers() {
        assertEquals(PrivilegedShell.Backend.ADB, privilege.backendState.value)
        assertEquals(PrivilegedShell.Backend.ADB, privilege.backend)
        assertEquals(PrivilegedShell.UID_SHELL, privilege.uid)
        assertTrue(privilege.isConnected)
        assertTrue("the app's key is kept", File(RuntimeEnvironment.getApplication().filesDir, "adbkey").exists())
    }

    @Test
    fun withoutTheUnitConnectFailsAndNothingIsActive() {
        val adb = AdbShell(RuntimeEnvironment.getApplication())
        val started = System.nanoTime()
        assertFalse(runBlocking { adb.connect("127.0.0.1", DeviceStandIn.freePort()) })
        assertFalse(adb.isConnected)
        assertNull(adb.exec("echo ready"))
        assertTrue("fails at once, not at the 20 s deadline", System.nanoTime() - started < 10_000_000_000L)
    }

    @Test
    fun execReturnsOutputAndExitCode() {
        val ok = privilege.exec("am get-current-user")!!
        assertTrue(ok.success)
        assertEquals("0\n", ok.output)
        assertEquals(0, privilege.currentUserId())

        val failed = privilege.exec("echo oops >&2; exit 3")!!
        assertEquals(3, failed.exitCode)
        assertFalse(failed.success)
        assertEquals("oops\n", failed.output)

        val unknown = privilege.exec("no_such_tool --x")!!
        assertEquals(127, unknown.exitCode)
        assertTrue(unknown.output, unknown.output.contains("no_such_tool: not found"))
    }

    @Test
    fun tapsAndForceStopsReachTheUnit() {
        assertTrue(privilege.injectTap(2, 10, 20))
        assertTrue(privilege.injectSwipe(1, 100, 200, 300, 200, 250))
        assertTrue(privilege.forceStop("com.example.app"))
        val events = privilege.exec("cat /data/device/input_events")!!.output
        assertTrue(events, events.contains("display=2 tap 10 20\n"))
        assertTrue(events, events.contains("display=1 swipe 100 200 300 200 250\n"))
        assertTrue(privilege.exec("cat /data/device/force_stopped")!!.output.contains("com.example.app"))
    }

    @Test
    fun streamDeliversOutputAsItComesThenExits() {
        val out = ByteArrayOutputStream()
        val ended = CountDownLatch(1)
        val handle = privilege.streamShell(
            "echo READY; sleep 0.3; echo SWEEP /dev/input/event2 LEFT",
            onStdout = { synchronized(out) { out.write(it) } },
            onExit = { ended.countDown() },
        )
        assertNotNull(handle)
        assertTrue("the stream ends with the command", ended.await(10, TimeUnit.SECONDS))
        assertEquals("READY\nSWEEP /dev/input/event2 LEFT\n", synchronized(out) { out.toString() })
        handle!!.close()
    }

    @Test
    fun closingAStreamEndsTheCommandOnTheUnit() {
        var exited = false
        val handle = privilege.streamShell("while :; do echo tick; sleep 0.1; done", onStdout = {}, onExit = { exited = true })!!
        Thread.sleep(300)
        handle.close()
        Thread.sleep(500)
        assertFalse("onExit is not called after close", exited)
        assertEquals("", privilege.exec("ps -o args | grep 'echo tick' | grep -v grep")!!.output)
        assertTrue("the connection stays up", privilege.isConnected)
    }

    @Test
    fun pushWritesTheFileOnTheUnit() {
        val local = File.createTempFile("push", ".bin").apply { writeBytes(ByteArray(150_000) { (it % 251).toByte() }) }
        assertTrue(privilege.pushFile(local, "/data/local/tmp/wolfos/pushed.bin"))
        assertArrayEquals(local.readBytes(), device.file("/data/local/tmp/wolfos/pushed.bin").readBytes())
        assertEquals("150000\n", privilege.exec("wc -c < /data/local/tmp/wolfos/pushed.bin")!!.output)
    }

    @Test
    fun commandIsFedFromAFile() {
        val source = File.createTempFile("stdin", ".txt").apply { writeText("x".repeat(150 * 1024)) }
        val result = privilege.execWithInput("wc -c", source)!!
        assertTrue(result.success)
        assertEquals((150 * 1024).toString(), result.output.trim())
    }
}
