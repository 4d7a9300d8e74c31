/*
 * Keeps engine sound playback in the foreground. The companion start asks the system to start the
 * service in the foreground, and each start command posts an ongoing, low-importance notification
 * titled with the controller's current profile name. The notification's stop action sends
 * ACTION_STOP back to the service, which stops the shared engine sound controller and ends the
 * service.
 */
package com.welriro.wolfos.data.engine

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R

/** Foreground service that keeps the engine sound playing. */
class EngineSoundService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request from the notification stops the controller and ends the service without
        // posting a notification.
        if (intent?.action == ACTION_STOP) {
            val controller =
                (application as AppLauncherApplication).container.engineSoundController
            controller.stop()
            stopSelf()
            return START_NOT_STICKY
        }
        // Every other start, including a null intent, posts the notification as media playback; a
        // start through startForegroundService must reach this promptly.
        startForeground(
            NOTIFICATION_ID,
            notification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        // The channel is created only when it is missing, so later builds reuse it.
        if (manager?.getNotificationChannel(CHANNEL) == null) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.engine_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single stop intent that is reused for
        // every notification.
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, EngineSoundService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The profile name is read when the notification is built, so the title changes only when
        // a new start command rebuilds it.
        val profile = (application as AppLauncherApplication)
            .container
            .engineSoundController
            .state
            .value
            .profile
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.engine_notification_title, profile.name))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.engine_stop), stop).build())
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "EngineSoundService"
        private const val CHANNEL = "engine_sound"
        private const val NOTIFICATION_ID = 47
        private const val ACTION_STOP = "com.welriro.wolfos.engine.STOP"

        fun start(context: Context) {
            val intent = Intent(context, EngineSoundService::class.java)
            // The system can refuse a foreground start, for example from the background; the
            // failure is logged instead of reaching the caller.
            runCatching { context.startForegroundService(intent) }
                .onFailure { Log.w(TAG, "could not hold the engine sound in the foreground", it) }
        }

        /**
         * Unlike the notification's stop action, this does not call the controller's stop.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, EngineSoundService::class.java))
        }
    }
}
