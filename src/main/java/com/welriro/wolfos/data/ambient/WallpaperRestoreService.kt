/*
 * Runs a one-shot foreground job that makes sure the passenger ambient service is up, then retries
 * restoring the main-screen wallpaper and syncing the driver cluster every 5 seconds for up to 120
 * seconds. The loop ends early once the wallpaper restore has succeeded and a cluster sync returns
 * false, after which the service stops itself and onDestroy cancels the coroutine scope.
 */
package com.welriro.wolfos.data.ambient

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Restores the saved main-screen wallpaper and syncs the driver cluster, retrying for a
 * limited window after start.
 */
class WallpaperRestoreService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var restore: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }

        // Repeated start commands while a restore job is still running do not launch a second
        // loop.
        if (restore?.isActive != true) {
            val container = (application as AppLauncherApplication).container
            restore = scope.launch {
                container.passengerAmbientController.ensureService()
                // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the
                // window; at 5 s spacing the loop makes at most about 24 passes.
                val deadline = SystemClock.elapsedRealtime() + RESTORE_WINDOW_MS
                var restoredMainWallpaper = false
                while (SystemClock.elapsedRealtime() < deadline) {
                    // Once the restore reports true it is not called again, while the cluster sync
                    // keeps running on each pass.
                    if (!restoredMainWallpaper) {
                        restoredMainWallpaper = container.wallpaperRepository.restoreMainScreen()
                    }
                    val clusterReady = container.driverClusterController.sync()
                    if (restoredMainWallpaper && !clusterReady) {
                        // Stop once the main screen is restored and the cluster sync returns false.
                        break
                    }
                    delay(RESTORE_INTERVAL_MS)
                }
                // Reached both on early exit and when the window runs out.
                stopSelf()
            }
        }
        // A killed service is not recreated, so the restore window does not rerun without another
        // start call.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels a restore loop still in progress when the service is stopped from outside.
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    getString(R.string.restore_channel_name),
                    NotificationManager.IMPORTANCE_MIN,
                ),
            )
        }
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.restore_notification_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .build()
    }

    companion object {
        private const val CHANNEL = "wallpaper_restore"
        private const val NOTIFICATION_ID = 44
        private const val RESTORE_INTERVAL_MS = 5_000L
        private const val RESTORE_WINDOW_MS = 120_000L

        fun start(context: Context) {
            context.startForegroundService(Intent(context, WallpaperRestoreService::class.java))
        }
    }
}
