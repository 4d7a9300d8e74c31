package com.welriro.wolfos.data.bubble

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Process
import android.util.Log
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Decides whether the floating bubble is off, hidden or shown, from the bubble
 * setting, the UI mode, the license and whether any of this app's activities
 * are started, and tells [BubbleService] what was decided.
 */
class BubbleController(
    private val application: Application,
    private val settingsRepository: SettingsRepository,
    private val privilege: PrivilegedShell,
    private val license: LicenseGate,
) {
    /** What has been asked for, as distinct from what is true. */
    private enum class Want { OFF, HIDDEN, SHOWN }

    /** What was last asked of [BubbleService]; null when nothing was asked yet or the last ask failed. */
    private var asked: Want? = null

    /**
     * All collectors and lifecycle callbacks run on the main thread, so the fields below are read
     * and written without locking.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Whether the bubble is wanted, and whether that is known yet. */
    private var wanted = false
    private var known = false

    /** Started activities, whether the draw grant was requested, and the pending request. */
    private var started = 0
    private var permissionAsked = false
    private var pending: Job? = null

    fun start() {
        // combine waits until each of the three flows has emitted once.
        combine(
            settingsRepository.bubble,
            settingsRepository.uiMode,
            license.licensed,
        ) { on, mode, licensed ->
            on && mode == UiMode.PROFESSIONAL && licensed
        }
            .distinctUntilChanged()
            .onEach { want ->
                wanted = want
                known = true
                // Until the grant lands, apply stops the service. The grant path then calls apply
                // again.
                if (want) ensureCanDraw()
                apply()
            }
            .launchIn(scope)

        // Turning the bubble off forgets its place on screen.
        settingsRepository.bubble
            .distinctUntilChanged()
            .onEach { on -> if (!on) BubbleOverlay.forgetPlace() }
            .launchIn(scope)

        // Count started activities; the bubble hides while any of them is started.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started++
                apply()
            }

            override fun onActivityStopped(activity: Activity) {
                // The count is clamped so a stop without a counted start cannot make it negative,
                // which would keep the bubble hidden.
                started = (started - 1).coerceAtLeast(0)
                // An activity stopped for a configuration change starts again at once, so no
                // decision is made. When the last activity is finishing, the bubble shows without
                // the settle delay.
                if (!activity.isChangingConfigurations) apply(immediate = activity.isFinishing)
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /**
     * Grants this app the overlay app op through [PrivilegedShell] when it
     * cannot draw yet. Asked at most once, unless the shell was not available.
     */
    private fun ensureCanDraw() {
        if (permissionAsked || BubbleOverlay.canDraw(application)) return
        // The flag is set before launching, so a second emission cannot start another grant while
        // one is running.
        permissionAsked = true
        scope.launch(Dispatchers.IO) {
            if (!privilege.isConnected) privilege.connect()
            if (!privilege.isConnected) {
                // No shell: allow a later attempt.
                withContext(Dispatchers.Main.immediate) { permissionAsked = false }
                Log.w(TAG, "no privilege to allow the bubble to draw; no bubble")
                return@launch
            }
            // App op grants are per user; grant it for this process's user.
            val user = Process.myUid() / PER_USER_RANGE
            val r = privilege.exec(
                "appops set --user $user ${application.packageName} $OVERLAY_OP allow",
            )
            if (r == null || !r.success) {
                Log.w(TAG, "could not allow the bubble to draw: ${r?.output?.trim()}")
                return@launch
            }
            // Drawing is allowed now; decide again on the main thread.
            withContext(Dispatchers.Main.immediate) { apply() }
        }
    }

    private fun apply(immediate: Boolean = false) {
        // Until the combined flow has emitted, activity callbacks would decide from the default
        // wanted = false and stop the service too early.
        if (!known) return
        val want = when {
            !wanted -> Want.OFF
            started == 0 -> Want.SHOWN
            else -> Want.HIDDEN
        }
        // Without the overlay grant nothing can show, so the bubble is stopped instead.
        if (want != Want.OFF && !BubbleOverlay.canDraw(application)) {
            if (asked == Want.OFF) return
            asked = Want.OFF
            // This cancel keeps a show still waiting out its delay from arriving after the stop.
            pending?.cancel()
            runCatching { BubbleService.stop(application) }
            return
        }
        if (asked == want) return
        // asked is set before the ask runs, so repeat calls during the delay are dropped. It
        // resets to null on failure so the next call asks again.
        asked = want
        // Only the latest decision reaches the service. A cancelled delayed show is never sent.
        pending?.cancel()
        pending = scope.launch {
            // Unless asked to act at once, wait a moment before showing the bubble.
            if (want == Want.SHOWN && !immediate) delay(SETTLE_MS)
            runCatching {
                when (want) {
                    Want.OFF -> BubbleService.stop(application)
                    Want.HIDDEN -> BubbleService.hide(application)
                    Want.SHOWN -> BubbleService.show(application)
                }
            }.onFailure {
                Log.w(TAG, "could not ask the bubble for $want: ${it.message}")
                asked = null
            }
        }
    }

    private companion object {
        const val TAG = "BubbleController"

        /** App op that lets the bubble draw over other apps. */
        const val OVERLAY_OP = "SYSTEM_ALERT_WINDOW"

        /**
         * Android numbers the people on a device in contiguous blocks of this
         * many — user 0 is [0, 100000), user 10 is [1000000, 1100000).
         */
        const val PER_USER_RANGE = 100_000

        /** Delay before showing the bubble when not asked to act at once. */
        const val SETTLE_MS = 450L
    }
}
