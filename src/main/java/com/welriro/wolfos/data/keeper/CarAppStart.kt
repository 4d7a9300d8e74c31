package com.welriro.wolfos.data.keeper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

/** BYD's own app start management screen. */
object CarAppStart {

    /**
     * A vendor action, not a platform one; it may resolve to nothing, so [open] checks first.
     */
    const val ACTION: String = "android.intent.action.BYD_APPSTARTMANAGEMENT"

    /**
     * Opens the car's app start screen, falling back to the app's details page.
     * True only when the car's own screen opened.
     */
    fun open(context: Context): Boolean {
        val byd = Intent(ACTION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (byd.resolveActivity(context.packageManager) != null) {
            val opened = runCatching { context.startActivity(byd) }
            // A resolved screen can still refuse to start; that falls through to the details page.
            if (opened.isSuccess) return true
            opened.exceptionOrNull()
                ?.let { Log.w(TAG, "the car's app start screen would not open: ${it.message}") }
        }
        // No usable BYD screen: the app's details page instead.
        val details = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(details) }
            .onFailure { Log.w(TAG, "no app details page either: ${it.message}") }
        // False even when the details page opened, so callers can tell the fallback was used.
        return false
    }

    private const val TAG = "CarAppStart"
}
