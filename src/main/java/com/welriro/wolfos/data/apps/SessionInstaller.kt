package com.welriro.wolfos.data.apps

import android.os.Build
import android.util.Log
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.io.File

/**
 * Installs an APK through a `pm install-create` / `pm install-write -` / `pm install-commit` session,
 * feeding the APK bytes to `pm install-write -` over the shell's stdin.
 *
 * When a command has to follow the commit, the commit runs in a detached shell that runs that command
 * only if the commit reported Success. Its log is polled until the exit marker shows up or the deadline
 * passes.
 */
class SessionInstaller(
    private val shell: PrivilegedShell,
    private val sdkInt: Int = Build.VERSION.SDK_INT,
) {

    sealed interface Result {
        data object Installed : Result

        /** pm refused the package; [reason] is the last non-empty line of its output, if any. */
        data class Refused(val reason: String?) : Result

        /** Nothing was installed and nothing looks like a refusal. */
        data object Unsupported : Result
    }

    fun install(apk: File, userId: Int?, afterCommit: String? = null): Result {
        if (!shell.isConnected) return Result.Unsupported
        val size = apk.length()
        // A missing file also reports length 0, so no session is created for it.
        if (size <= 0) return Result.Unsupported

        val create = shell.exec("pm install-create ${createFlags(size, userId)}", TIMEOUT_MS)
            ?: return Result.Unsupported
        // The id is the first bracketed number in the output. Without one, no session exists to
        // abandon.
        val sessionId = create.takeIf { it.success }?.output
            ?.let { SESSION_ID.find(it)?.groupValues?.get(1) }
            ?: run {
                Log.w(TAG, "install-create failed: ${create.output.trim()}")
                return Result.Unsupported
            }

        val write = shell.execWithInput(
            "pm install-write -S $size $sessionId base.apk -",
            apk,
            TIMEOUT_MS,
        )
        // Success is judged by the output text alone. A null result means no stdin path was
        // available, and it gives Unsupported.
        if (write?.output?.contains(SUCCESS, ignoreCase = true) != true) {
            abandon(sessionId)
            Log.w(TAG, "install-write failed: ${write?.output?.trim() ?: "no stdin path"}")
            return write?.let { verdict(it.output) } ?: Result.Unsupported
        }

        // With afterCommit, the result comes from the detached commit's log rather than from this
        // shell.
        if (afterCommit != null) return commitDetached(sessionId, afterCommit)

        val commit = shell.exec("pm install-commit $sessionId", TIMEOUT_MS)
            ?: return Result.Unsupported
        if (commit.success && commit.output.contains(SUCCESS, ignoreCase = true)) return Result.Installed

        Log.w(TAG, "install-commit failed: ${commit.output.trim()}")
        return verdict(commit.output)
    }

    /**
     * Commits from a detached shell that runs [afterCommit] only when the commit's log contains Success,
     * then polls that log for the exit marker until the deadline.
     */
    private fun commitDetached(sessionId: String, afterCommit: String): Result {
        val log = "$LOG_DIR/wolfos-commit-$sessionId.log"
        // The exit marker is appended only after the commit's output, and afterCommit's output
        // lands after the marker, so everything before the marker is the commit's own output. The
        // grep for Success is case-sensitive, unlike the checks here.
        val script = "pm install-commit $sessionId > $log 2>&1; " +
            "echo \"wolfos-exit=\$?\" >> $log; " +
            "if grep -q $SUCCESS $log; then\n$afterCommit\nfi >> $log 2>&1"

        // The log is deleted first so that a marker left by an earlier run for the same session id
        // is not read. Redirecting all streams and backgrounding lets this exec return at once.
        val launched = shell.exec(
            "rm -f $log; setsid nohup sh -c ${singleQuoted(script)} </dev/null >/dev/null 2>&1 &",
        )
        if (launched == null) {
            abandon(sessionId)
            return Result.Unsupported
        }

        val deadline = System.currentTimeMillis() + TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_MS)
            val output = shell.exec("cat $log 2>/dev/null")?.output.orEmpty()
            if (!output.contains("wolfos-exit=")) continue

            // Everything before the exit marker is the commit's own output.
            val result = output.substringBefore(EXIT_MARKER)
            if (result.contains(SUCCESS, ignoreCase = true)) return Result.Installed
            Log.w(TAG, "install-commit failed: ${result.trim()}")
            // Unlike the direct path, a finished commit without an INSTALL_ code still counts as a
            // refusal, with its last line as the reason.
            return verdict(result) as? Result.Refused ?: Result.Refused(lastLine(result))
        }

        // A commit that outlasts the deadline is reported as a refusal without a reason.
        Log.w(TAG, "install-commit of $sessionId never answered")
        return Result.Refused(reason = null)
    }

    private fun lastLine(text: String): String? =
        text.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() }

    /**
     * Example: it's becomes 'it'\''s'.
     */
    private fun singleQuoted(value: String): String = "'${value.replace("'", "'\\''")}'"

    /**
     * Example: size 1000, user 10 on API 34 gives "-g -r -t -d --install-reason 4
     * --bypass-low-target-sdk-block --user 10 -S 1000".
     */
    private fun createFlags(size: Long, userId: Int?): String = buildList {
        add("-g") // grant all runtime permissions
        add("-r")
        add("-t") // allow test packages
        add("-d")
        add("--install-reason $INSTALL_REASON_USER")
        if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) add("--bypass-low-target-sdk-block")
        if (userId != null) add("--user $userId")
        add("-S $size") // total size of the APK
    }.joinToString(" ")

    private fun verdict(output: String): Result = when {
        // Only output naming an INSTALL_ code counts as a refusal; its last non-empty line is the reason.
        output.contains(REFUSAL_MARKER) ->
            Result.Refused(output.lineSequence().map { it.trim() }.lastOrNull { it.isNotEmpty() })
        else -> Result.Unsupported
    }

    private fun abandon(sessionId: String) {
        shell.exec("pm install-abandon $sessionId")
    }

    private companion object {
        const val TAG = "SessionInstaller"
        const val SUCCESS = "Success"
        // Prefix of the installer's INSTALL_FAILED_* / INSTALL_PARSE_FAILED_* codes.
        const val REFUSAL_MARKER = "INSTALL_"
        const val TIMEOUT_MS = 180_000L

        // Appended to the commit log after the commit's output, followed by its exit code.
        const val EXIT_MARKER = "wolfos-exit="

        const val LOG_DIR = "/data/local/tmp"
        const val POLL_MS = 1_000L

        // `pm` answers with "Success: created install session [338530097]".
        val SESSION_ID = Regex("""\[(\d+)]""")

        // Install reason passed to pm for a user-initiated install.
        const val INSTALL_REASON_USER = 4
    }
}
