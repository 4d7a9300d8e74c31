package com.welriro.wolfos

import android.content.Context
import android.os.Build
import android.os.UserManager

/**
 * True only on the user that is currently in the foreground. Without a UserManager the check
 * passes; before API 31, or if the foreground query fails, the system user is treated as the
 * foreground one.
 */
fun Context.isForegroundUser(): Boolean {
    val um = getSystemService(UserManager::class.java) ?: return true
    // isUserForeground is only called from API 31 on.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // If the foreground query throws, the system-user check decides instead.
        runCatching { um.isUserForeground }.getOrElse { um.isSystemUser }
    } else {
        @Suppress("DEPRECATION") um.isSystemUser
    }
}
