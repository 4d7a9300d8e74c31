package com.welriro.wolfos.ui.home

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.welriro.wolfos.AppLauncherApplication
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplayManager

/**
 * The car as the tests see it from the app's side: apps in the package manager, and the head
 * unit's screens in the display manager. The unit itself (stubs/device) numbers its displays 0, 1
 * and 2 with users 0, 0 and 10 (its state file display_users).
 */
object TestCar {
    val app: AppLauncherApplication get() = RuntimeEnvironment.getApplication() as AppLauncherApplication

    /** A launcher app: activity `<pkg>.Main` with MAIN/LAUNCHER. */
    fun installApp(pkg: String, label: String, system: Boolean = false, sourceDir: String? = null) {
        val info = ApplicationInfo().apply {
            packageName = pkg
            nonLocalizedLabel = label
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            this.sourceDir = sourceDir
            publicSourceDir = sourceDir
        }
        val activity = ActivityInfo().apply {
            packageName = pkg
            name = "$pkg.Main"
            applicationInfo = info
            nonLocalizedLabel = label
            exported = true
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = info
            versionName = "1.0"
        })
        pm.addOrUpdateActivity(activity)
        pm.addIntentFilterForActivity(
            ComponentName(pkg, activity.name),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    /** Maps and Music (user apps) and Settings (a system app). */
    fun installApps() {
        installApp("com.example.maps", "Maps", sourceDir = "/data/app/com.example.maps/base.apk")
        installApp("com.example.music", "Music", sourceDir = "/data/app/com.example.music/base.apk")
        installApp("com.android.settings", "Settings", system = true)
    }

    /** Two screens besides the main one: 1 "Passenger screen" (our user) and 2 "Screen B" (user 10). */
    fun addScreens(): Pair<Int, Int> {
        val passenger = ShadowDisplayManager.addDisplay("w1920dp-h720dp", "Passenger screen")
        val other = ShadowDisplayManager.addDisplay("w1280dp-h720dp", "Screen B")
        return passenger to other
    }

    /** Makes the unit know [packages] for its main user, with an APK file where the app says it is. */
    fun seedUnitPackages(vararg packages: String) {
        val shell = app.container.privilege
        for (pkg in packages) {
            shell.exec(
                "mkdir -p /data/app/$pkg && echo apk > /data/app/$pkg/base.apk && " +
                    "(grep -q '^$pkg 0 ' /data/device/packages || echo '$pkg 0 /data/app/$pkg/base.apk' >> /data/device/packages)",
            )
        }
    }
}
