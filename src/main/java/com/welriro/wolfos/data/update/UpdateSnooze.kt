package com.welriro.wolfos.data.update

/** A version whose prompt was dismissed, and the time until which it stays quiet. */
data class UpdateSnooze(val versionCode: Int, val until: Long)
