/*
 * Holds one task read from the activity manager's task dump.
 */
package com.welriro.wolfos.data.launcher

/**
 * displayId comes from the RootTask header above the task; userId is null when the task line has
 * none.
 */
data class ScreenTask(
    val taskId: Int,
    val packageName: String,
    val displayId: Int,
    val userId: Int?,
)
