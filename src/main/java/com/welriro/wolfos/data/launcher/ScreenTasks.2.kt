package com.welriro.wolfos.data.launcher

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/** True if the package ships as part of the system image (including updated system apps).
 *  False when the package can't be looked up. */
fun PackageManager.isSystemPackage(packageName: String): Boolean = try {
    // getApplicationInfo throws for packages it cannot find; any failure is reported as false.
    val ai = getApplicationInfo(packageName, 0)
    (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
} catch (_: Throwable) { false }
