package com.welriro.wolfos.data.apps

import com.welriro.wolfos.data.privilege.ExecResult
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The installer's verdicts on what `pm` answers at each step of a session. */
@RunWith(RobolectricTestRunner::class)
class SessionInstallerTest {
    /** A shell whose `pm` gives [commit] to the commit and [write] to the write. */
    private class Pm(val write: String = "Success: streamed 3 bytes", val commit: ExecResult) : PrivilegedShell {
        val sent = mutableListOf<String>()
        override val isConnected = true
        override val backend = PrivilegedShell.Backend.ADB
        override val uid = 2000
        override suspend fun connect() = true
        override fun exec(command: String, timeoutMs: Long): ExecResult {
            sent += command
            return when {
                command.startsWith("pm install-create") -> ExecResult(0, "Success: created install session [7]")
                command.startsWith("pm install-commit") -> commit
                // The detached commit's log, read back.
                command.startsWith("cat ") -> ExecResult(0, commit.output + "\nwolfos-exit=${commit.exitCode}\n")
                else -> ExecResult(0, "")
            }
        }
        override fun execWithInput(command: String, source: File, timeoutMs: Long) = ExecResult(0, write).also { sent += command }
        override fun execBytes(command: String): ByteArray? = null
        override fun streamShell(command: String, onStdout: (ByteArray) -> Unit, onExit: () -> Unit): AutoCloseable? = null
        override fun pushFile(local: File, remotePath: String, timeoutMs: Long) = false
        override fun disconnect() {}
    }

    private val apk = File.createTempFile("app", ".apk").apply { writeText("apk"); deleteOnExit() }
    private val downgrade = ExecResult(1, "Failure [INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected]")

    @Test fun verdictsOfTheDirectCommit() {
        assertEquals(SessionInstaller.Result.Installed, SessionInstaller(Pm(commit = ExecResult(0, "Success"))).install(apk, 10))
        // An INSTALL_ code is a refusal, with pm's last line as the reason; other failures are not.
        assertEquals(
            SessionInstaller.Result.Refused("Failure [INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected]"),
            SessionInstaller(Pm(commit = downgrade)).install(apk, 10),
        )
        assertEquals(SessionInstaller.Result.Unsupported, SessionInstaller(Pm(commit = ExecResult(255, "Error: java.lang.SecurityException"))).install(apk, null))
        // A failed write abandons the session before any commit.
        val refusedWrite = Pm(write = "Error: INSTALL_FAILED_INSUFFICIENT_STORAGE", commit = downgrade)
        assertEquals(SessionInstaller.Result.Refused("Error: INSTALL_FAILED_INSUFFICIENT_STORAGE"), SessionInstaller(refusedWrite).install(apk, 0))
        assertTrue(refusedWrite.sent.toString(), refusedWrite.sent.last() == "pm install-abandon 7" && refusedWrite.sent.none { "install-commit" in it })
        // Nothing to send: no session at all.
        val empty = Pm(commit = downgrade)
        assertEquals(SessionInstaller.Result.Unsupported, SessionInstaller(empty).install(File(apk.path + ".missing"), 0))
        assertTrue(empty.sent.isEmpty())
    }

    @Test fun aDetachedCommitThatFailsIsARefusalEvenWithoutACode() {
        val failed = SessionInstaller(Pm(commit = ExecResult(1, "Failure [aborted]"))).install(apk, 10, afterCommit = "am start -n x/.Main")
        assertEquals(SessionInstaller.Result.Refused("Failure [aborted]"), failed)
        val pm = Pm(commit = ExecResult(0, "Success"))
        assertEquals(SessionInstaller.Result.Installed, SessionInstaller(pm).install(apk, 10, afterCommit = "am start -n x/.Main"))
        assertTrue(pm.sent.toString(), pm.sent.any { it.startsWith("rm -f /data/local/tmp/wolfos-commit-7.log; setsid nohup sh -c ") })
    }
}
