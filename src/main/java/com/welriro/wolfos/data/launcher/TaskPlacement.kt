package com.welriro.wolfos.data.launcher

/** A task id together with the display it is placed on. */
data class TaskPlacement(val taskId: Int, val displayId: Int)
