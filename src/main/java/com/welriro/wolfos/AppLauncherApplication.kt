package com.welriro.wolfos

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.welriro.wolfos.di.AppContainer
import com.welriro.wolfos.di.DefaultAppContainer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide entry point. Builds the dependency container and, on the foreground user only,
 * starts the bubble right away and the remaining controllers once the main thread is idle.
 */
class AppLauncherApplication : Application() {
    lateinit var container: AppContainer
        private set

    private val background = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        container = DefaultAppContainer(this)
        // Secondary users stay dormant.
        if (!isForegroundUser()) return
        // The bubble starts at once; everything else waits for the first idle moment or the
        // fallback delay.
        container.bubbleController.start()
        whenIdle { startBackgroundWork() }
    }

    /**
     * Runs [block] when the main queue first goes idle, and again after [IDLE_FALLBACK_MS]
     * in case it never does; the callee guards against running twice.
     */
    private fun whenIdle(block: () -> Unit) {
        Looper.myQueue().addIdleHandler {
            block()
            // Returning false removes the idle handler after its first run.
            false
        }
        Handler(Looper.getMainLooper()).postDelayed({ block() }, IDLE_FALLBACK_MS)
    }

    private fun startBackgroundWork() {
        // Both the idle handler and the delayed fallback call this; only the first call flips the
        // flag and runs the startup, and every later call returns here.
        if (!background.compareAndSet(false, true)) return
        container.installedAppsRepository.start()
        container.passengerAmbientController.ensureService()
        container.driverClusterController.start()
        container.wallpaperRepository.start()
        container.screenSwipeController.start()
        container.wheelKeyController.start()
        container.keeperController.start()
        container.engineSoundController.resume()
    }

    private companion object {
        /** Delay after which background work starts even if the main queue never went idle. */
        const val IDLE_FALLBACK_MS = 2_000L
    }
}
