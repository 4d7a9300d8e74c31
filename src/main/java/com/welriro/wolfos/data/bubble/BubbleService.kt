package com.welriro.wolfos.data.bubble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.MainActivity
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Foreground host for the floating bubble ([BubbleOverlay]). [BubbleController] decides when it
 * shows and hides; the keeper also starts it by name, without an action, to bring the app's
 * process back.
 *
 * The bubble's actions are the stack actions for the screen beside this one: bring its apps
 * here, and clear it. A tap on the bubble brings the app back.
 */
class BubbleService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val container get() = (application as AppLauncherApplication).container

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification())
        }
        when (intent?.action) {
            ACTION_SHOW -> show()
            ACTION_HIDE -> BubbleOverlay.hide()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        BubbleOverlay.remove(this)
        scope.cancel()
        super.onDestroy()
    }

    private fun show() {
        scope.launch {
            if (!BubbleOverlay.canDraw(this@BubbleService)) return@launch
            val stored = container.settingsRepository.bubblePlace.first()
            BubbleOverlay.show(
                context = this@BubbleService,
                stored = stored,
                onOpen = ::openApp,
                onBringHere = { onScreens { other, here -> container.screenMover.bringHere(other, here) } },
                onClear = { onScreens { other, _ -> container.screenCleaner.clear(other) } },
                onMoved = { place ->
                    scope.launch { container.settingsRepository.setBubblePlace(place.x, place.y) }
                },
            )
        }
    }

    private fun openApp() {
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Runs a stack action for the screen beside the default one through the shared screen-job
     * gate, as the stack actions on the main screen do.
     */
    private fun onScreens(job: suspend (other: CarDisplay, here: CarDisplay) -> Any) {
        scope.launch(Dispatchers.IO) {
            val displays = container.displayRepository.currentDisplays()
            val here = displays.firstOrNull { it.isDefault } ?: return@launch
            val other = displays.firstOrNull { it.kind == DisplayKind.PASSENGER }
                ?: displays.firstOrNull { !it.isDefault && it.kind != DisplayKind.DRIVER_CLUSTER }
                ?: return@launch
            val outcome = container.screenJobs.run { job(other, here) }
            Log.i(TAG, "display ${other.displayId}: ${outcome ?: "a screen job is already running"}")
        }
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.bubble_channel_name), NotificationManager.IMPORTANCE_MIN),
            )
        }
        return Notification.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.bubble_notification_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "BubbleService"
        private const val CHANNEL = "bubble"
        private const val NOTIFICATION_ID = 43
        const val ACTION_SHOW = "com.welriro.wolfos.action.BUBBLE_SHOW"
        const val ACTION_HIDE = "com.welriro.wolfos.action.BUBBLE_HIDE"

        fun show(context: Context) {
            context.startForegroundService(Intent(context, BubbleService::class.java).setAction(ACTION_SHOW))
        }

        fun hide(context: Context) {
            context.startForegroundService(Intent(context, BubbleService::class.java).setAction(ACTION_HIDE))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BubbleService::class.java))
        }
    }
}
