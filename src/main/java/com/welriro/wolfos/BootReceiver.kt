package com.welriro.wolfos

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.welriro.wolfos.data.ambient.WallpaperRestoreService
import com.welriro.wolfos.data.keeper.BootActions
import com.welriro.wolfos.data.keeper.BootKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Starts the launcher when the unit powers up and restores the wallpaper after a boot or
 * an app update.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val kind = BootActions.kind(intent.action) ?: return
        // Only the foreground user acts on boot broadcasts.
        if (!context.isForegroundUser()) return
        Log.i(TAG, "${intent.action} (${kind.name.lowercase()})")
        // Recording happens before the branch, so every kind is persisted, TEST included.
        record(context, kind, intent.action.orEmpty())
        when (kind) {
            BootKind.TEST -> {
                // Only recorded; no wallpaper restore and no launch.
            }
            BootKind.BOOT, BootKind.QUICKBOOT -> {
                WallpaperRestoreService.start(context)
                // A receiver context is not an activity, so starting one needs
                // FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(
                    Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            BootKind.REPLACED -> {
                WallpaperRestoreService.start(context)
            }
        }
    }

    /**
     * Persists the received broadcast in the settings repository off the receiver thread,
     * keeping the broadcast alive until the write completes.
     */
    private fun record(context: Context, kind: BootKind, action: String) {
        // If the application is not AppLauncherApplication, nothing is recorded, but the wallpaper
        // restore and launch still run.
        val settings = (context.applicationContext as? AppLauncherApplication)
            ?.container?.settingsRepository ?: return
        // The timestamp is taken when the broadcast arrives, not when the IO write runs.
        val now = System.currentTimeMillis()
        // goAsync keeps the broadcast alive past onReceive. The finally block releases it even if
        // the settings write throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (kind) {
                    BootKind.TEST -> settings.recordAutostartTestReceived(now)
                    else -> settings.recordBoot(action, now)
                }
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
