package com.welriro.wolfos.data.launcher

import com.welriro.wolfos.data.mirror.MirrorHostClient
import com.welriro.wolfos.data.privilege.PrivilegedShell

/** Parses `am stack list` output to answer "which package is visible on this display?".
 *
 *  Output shape:
 *    RootTask id=9 ... displayId=7 ...
 *      taskId=4: com.example.app/.Main ... visible=true
 *
 *  We look for a `RootTask id=` line whose `displayId=` matches, then scan its leaf lines with
 *  `visible=true` and extract the package between `taskId=N: ` and the `/`. Simple line-by-line
 *  scan — no need for a full parser. */
class TaskQuery(
    private val privilege: PrivilegedShell,
    private val host: MirrorHostClient,
) {
    /** Output of `am stack list`, or null if every transport is unavailable. Prefers the host;
     *  falls back to a shell exec when the host returns nothing. */
    fun list(): String? = host.taskList() ?: privilege.exec("am stack list")?.output

    /** Warm the host's task-list snapshot before it is needed. */
    suspend fun warm(): Boolean = host.warm()

    /** Package visible on [displayId] according to the current task list. Null on parse miss,
     *  unknown display, or when no task list could be obtained. */
    fun visiblePackageOn(displayId: Int, ignored: (String) -> Boolean): String? {
        // Null only when neither the host nor the shell produced any output.
        val out = list() ?: return null
        return Companion.visiblePackageOn(out, displayId, ignored)
    }

    companion object {
        private const val VISIBLE = " visible=true"
        private val ROOT_PATTERN = Regex("""^RootTask id=\d+""")
        private val ROOT_DISPLAY_PATTERN = Regex("""\bdisplayId=(\d+)""")
        /**
         * Leaf lines must be indented. The package is the text before '/', so "  taskId=4:
         * com.example.app/.Main" yields "com.example.app".
         */
        private val LEAF_PATTERN = Regex("""^\s+taskId=\d+: ([^/\s]+)/\S*""")

        /** Pure parser over [output]. [ignored] filters out packages that should not count as the
         *  visible one. Returns the last non-ignored visible leaf of the first root task on
         *  [displayId] that has one. */
        fun visiblePackageOn(output: String, displayId: Int, ignored: (String) -> Boolean = { _ -> false }): String? {
            var inTarget = false
            var result: String? = null
            for (line in output.lineSequence()) {
                when {
                    ROOT_PATTERN.containsMatchIn(line) -> {
                        // Reaching the next root after a hit ends the scan, so the first root on
                        // the display with a usable leaf wins.
                        if (result != null) break // already captured a candidate this pass
                        // A missing or non-numeric displayId gives null, which never matches, so
                        // that root's leaves are skipped.
                        val d = ROOT_DISPLAY_PATTERN.find(line)?.groupValues?.get(1)?.toIntOrNull()
                        inTarget = (d == displayId)
                    }
                    inTarget && line.contains(VISIBLE) -> {
                        val m = LEAF_PATTERN.find(line)?.groupValues ?: continue
                        val pkg = m[1]
                        // Later visible leaves overwrite earlier ones; an ignored package leaves
                        // any earlier result in place.
                        if (!ignored(pkg)) result = pkg
                    }
                }
            }
            return result
        }
    }
}
