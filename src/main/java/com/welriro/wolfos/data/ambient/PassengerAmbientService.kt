/*
 * Runs as a foreground service whose only job is to start the passenger ambient controller held by
 * the application container; start and stop are the entry points for other code. Each start
 * command re-posts the ongoing notification and calls the controller's start again.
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
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R

/** Foreground host for the passenger ambient controller. */
class PassengerAmbientService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On API 34 and above a foreground service type must be passed with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID,
                notification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        (application as AppLauncherApplication).container.passengerAmbientController.start()
        // If the system kills the process, START_STICKY has it recreate the service and call this
        // again with a null intent, which restarts the controller.
        return START_STICKY
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        // The channel is created only once; later calls reuse it.
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    getString(R.string.ambient_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.ambient_notification_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "passenger_ambient"
        private const val NOTIFICATION_ID = 42

        fun start(context: Context) {
            context.startForegroundService(Intent(context, PassengerAmbientService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PassengerAmbientService::class.java))
        }
    }
}
