package com.welriro.wolfos.data.launcher

import android.app.Application
import android.content.ComponentCallbacks2
import android.util.Log
import coil3.SingletonImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pulls back what the process is holding: a UI-hidden trim on the Application,
 * then Coil's memory cache cleared and a GC, logging the heap before and after.
 */
class LauncherMemory(private val application: Application) {

    suspend fun release() {
        // Application callbacks run on the main thread, so the trim is made there too.
        withContext(Dispatchers.Main) {
            @Suppress("DEPRECATION")
            application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        }
        // The cache clear and GC stay off the main thread; both figures are used heap, not its
        // limit.
        withContext(Dispatchers.Default) {
            val before = heapMb()
            SingletonImageLoader.get(application).memoryCache?.clear()
            Runtime.getRuntime().gc()
            Log.i(TAG, "released: heap $before MB -> ${heapMb()} MB")
        }
    }

    private fun heapMb(): Long {
        val runtime = Runtime.getRuntime()
        // Used heap in whole MB, rounded down: 5.9 MB logs as 5.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
    }

    private companion object {
        const val TAG = "LauncherMemory"
    }
}
