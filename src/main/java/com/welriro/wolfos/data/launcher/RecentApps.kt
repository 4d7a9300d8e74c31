package com.welriro.wolfos.data.launcher

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import android.util.Log

/**
 * Recency of app use, read from the platform's usage events.
 *
 * Needs the usage-stats app op, granted with [Companion.grantCommand]; without it
 * [lastUsed] returns null, which means "unknown", not "nobody".
 */
class RecentApps(private val context: Context) {

    private val usage = context.getSystemService(UsageStatsManager::class.java)
    private val appOps = context.getSystemService(AppOpsManager::class.java)

    /** Whether this app holds the usage-stats app op. */
    fun hasAccess(): Boolean = runCatching {
        @Suppress("DEPRECATION")
        appOps?.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
                AppOpsManager.MODE_ALLOWED
    }.getOrDefault(false)

    /**
     * Latest resume time per package within the last [windowMs].
     *
     * Null means "unknown": no access, or the history could not be read.
     */
    fun lastUsed(windowMs: Long): Map<String, Long>? {
        // Checked first so a denied op gives null, never an empty map.
        if (!hasAccess()) return null
        val now = System.currentTimeMillis()
        val events = runCatching { usage?.queryEvents(now - windowMs, now) }
            .onFailure { Log.w(TAG, "usage history unreadable: ${it.message}") }
            .getOrNull() ?: return null
        val latest = HashMap<String, Long>()
        // One Event is reused; each getNextEvent overwrites it.
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            // ACTIVITY_RESUMED, formerly MOVE_TO_FOREGROUND.
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                // A later event for the same package overwrites an earlier one, keeping the latest
                // resume.
                latest[event.packageName] = event.timeStamp
            }
        }
        // Empty means the history was read but nothing resumed within the window.
        return latest
    }

    companion object {
        /**
         * The appops command takes this bare name, not the "android:" form that
         * OPSTR_GET_USAGE_STATS carries.
         */
        private const val GRANT_OP = "GET_USAGE_STATS"

        private const val TAG = "RecentApps"

        /** Shell line that grants the usage-stats app op to [packageName]. */
        fun grantCommand(userId: Int, packageName: String): String =
            "appops set --user $userId $packageName $GRANT_OP allow"
    }
}
