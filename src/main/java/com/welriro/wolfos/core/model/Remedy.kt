package com.welriro.wolfos.core.model

/**
 * A remediation hint: the [kind] of action to take and, where it applies, a command to run over ADB.
 */
data class Remedy(
    val kind: RemedyKind,
    /** A copy-pasteable `adb` command, when [kind] is [RemedyKind.RUN_ADB_COMMAND]. */
    val adbCommand: String? = null,
)
