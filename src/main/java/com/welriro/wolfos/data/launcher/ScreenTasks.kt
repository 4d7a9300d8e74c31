package com.welriro.wolfos.data.launcher

/**
 * Reads the activity manager's task dump. Each task is attributed to the display
 * named on the `RootTask` header above it.
 */
object ScreenTasks {

    /** Packages that are never moved or reported; sub-packages are matched too. */
    val PROTECTED = listOf(
        "com.android.systemui",
        "com.byd.sr",
        "com.byd.cluster.projectionmanager",
        "com.example.amapservice",
        "com.huawei.hibaic.adshmiic",
    )

    /** All tasks in [output], limited to the displays in [cells] unless it is null. */
    fun tasksOn(output: String, cells: Collection<Int>?): List<ScreenTask> =
        rootsOn(output, cells).flatMap { it.tasks }

    /**
     * The tasks on [cells] that may be moved, in the order to move them: roots on
     * other displays first, then those on [listed], then those on [screenId]; within
     * each group, in reverse of the dump's order.
     *
     * Our own package and protected packages are left out, and so are system
     * packages except on [listed] or [screenId].
     */
    fun movableOn(
        output: String,
        cells: List<Int>,
        listed: Int,
        self: String,
        screenId: Int? = null,
        isSystem: (String) -> Boolean,
    ): List<ScreenTask> {
        return rootsOn(output, cells)
            .withIndex()
            .sortedWith(compareBy({
                // If screenId equals listed, the screenId branch matches first, so that root sorts
                // last.
                when (it.value.displayId) {
                    screenId -> 2
                    listed   -> 1
                    else     -> 0
                }
            }, { -it.index }))
            .flatMap { it.value.tasks }
            .filterNot {
                // && binds tighter than ||, so system packages are kept only on listed or
                // screenId.
                it.packageName == self ||
                    isProtected(it.packageName) ||
                    it.displayId != listed && it.displayId != screenId && isSystem(it.packageName)
            }
    }

    /**
     * The tasks in [cleared] whose package and user no longer appear anywhere in
     * [after], leaving out protected and system packages; one per package and user.
     */
    fun orphansAfter(
        cleared: List<ScreenTask>,
        after: String,
        isSystem: (String) -> Boolean,
    ): List<ScreenTask> {
        // All displays count, so an app still running on any screen is not an orphan.
        val settled = tasksOn(after, null).map { it.packageName to it.userId }.toSet()
        return cleared
            .filter { !isProtected(it.packageName) && !isSystem(it.packageName) }
            .filter { (it.packageName to it.userId) !in settled }
            .distinctBy { it.packageName to it.userId }
    }

    /** A task line: its id, its package, and optionally its user id. */
    private val TASK_PATTERN = Regex("""^\s+taskId=(\d+): ([^/\s]+)/\S*(?:.*?\buserId=(\d+))?""")

    private class Root(val displayId: Int) { val tasks = mutableListOf<ScreenTask>() }

    private val ROOT_PATTERN = Regex("""^RootTask id=\d+""")
    private val ROOT_DISPLAY_PATTERN = Regex("""\bdisplayId=(\d+)""")

    private fun rootsOn(output: String, cells: Collection<Int>?): List<Root> {
        val roots = mutableListOf<Root>()
        var current: Root? = null
        for (line in output.lineSequence()) {
            // The pattern is anchored at the line start, so indented task lines never match it.
            if (ROOT_PATTERN.containsMatchIn(line)) {
                // Tasks under a root outside `cells` (or without a display) are skipped.
                current = null
                ROOT_DISPLAY_PATTERN.find(line)?.groupValues?.get(1)?.toIntOrNull()
                    ?.takeIf { cells?.contains(it) != false }
                    ?.let { current = Root(it).also(roots::add) }
                continue
            }
            // Lines before the first root, or under a skipped root, are ignored.
            val root = current ?: continue
            val match = TASK_PATTERN.find(line) ?: continue
            root.tasks += ScreenTask(
                taskId = match.groupValues[1].toIntOrNull() ?: continue,
                packageName = match.groupValues[2],
                displayId = root.displayId,
                userId = match.groupValues[3].toIntOrNull(),
            )
        }
        return roots
    }

    /**
     * Any package whose name contains "launcher" in any case is protected, whatever its prefix.
     */
    fun isProtected(packageName: String): Boolean =
        PROTECTED.any { packageName == it || packageName.startsWith("$it.") } ||
            packageName.contains("launcher", ignoreCase = true)
}
