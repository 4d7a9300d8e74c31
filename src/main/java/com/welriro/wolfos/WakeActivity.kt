package com.welriro.wolfos

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.welriro.wolfos.data.ambient.WallpaperRestoreService

/**
 * A no-UI activity started by the keeper: on the foreground user it restores the wallpaper,
 * then finishes immediately.
 */
class WakeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "woken by the keeper")
        if (isForegroundUser()) WallpaperRestoreService.start(this)
        // The activity finishes on every path, including secondary users, so it never stays on
        // screen.
        finish()
    }

    private companion object {
        const val TAG = "WakeActivity"
    }
}
