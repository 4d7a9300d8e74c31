package com.welriro.wolfos.data.keeper

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.ambient.PassengerAmbientController
import com.welriro.wolfos.data.ambient.PassengerAmbientService
import com.welriro.wolfos.data.bubble.BubbleService
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decides whether the keeper should be running and starts or stops it through the
 * privileged shell. [sync] is re-run on settings changes, a watchdog tick, connect
 * kicks, backend state changes and licence changes.
 */
class KeeperController(
    private val context: Context,
    private val privilege: PrivilegeManager,
    private val settings: SettingsRepository,
    private val passengerAmbient: PassengerAmbientController,
    private val license: LicenseGate,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val apkPath get() = context.applicationInfo.sourceDir
    // The app's uid; the Android user id is derived from it.
    private val uid get() = android.os.Process.myUid()
    /**
     * For example, uid 1_010_123 / 100_000 gives user 10.
     */
    private val userId get() = uid / PER_USER_RANGE

    /** Serializes [sync] so concurrent re-evaluations never interleave. */
    private val syncLock = Mutex()

    /** Re-evaluation kicks, emitted after a privileged-shell connect. */
    private val kicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            // The mode is reduced to a boolean, so switching between non-professional modes does
            // not re-trigger.
            val wants = combine(settings.keepRunning, settings.bubble, settings.uiMode, settings.passengerAmbient) { keeper, bubble, mode, ambient -> listOf(keeper, bubble, mode == UiMode.PROFESSIONAL, ambient) }
                .distinctUntilChanged().map { }
            // Watchdog: periodically re-runs sync.
            val tick = flow { while (true) { delay(TICK_MS); emit(Unit) } }
            // Each source is mapped to Unit so that any emission from any source re-runs sync.
            val backendChanged = privilege.backendState.map { }
            val licenseChanged = license.licensed.map { }
            merge(wants, tick, kicks, backendChanged, licenseChanged).collect { sync() }
        }
    }

    /**
     * Connect hook: evaluates the stored boot record, then kicks [sync].
     */
    fun onConnected() {
        scope.launch {
            evaluateAutostart()
            // The kick follows the boot-record evaluation. tryEmit never suspends, and a kick that
            // does not fit the one-slot buffer is dropped.
            kicks.tryEmit(Unit)
        }
    }

    /**
     * Records the start of an autostart test and runs the test script as this app's user.
     * Returns whether the script ran.
     */
    suspend fun testAutostart(): Boolean {
        if (!privilege.isConnected && !privilege.connect()) return false
        // This is recorded before the script runs, so a failed run still leaves a start record.
        settings.recordAutostartTestStarted(System.currentTimeMillis())
        // A null result from exec counts as the script not having run.
        val ok = (privilege as PrivilegedShell).exec(
            KeeperScripts.autostartTest(context.packageName, userId),
        ) != null
        if (!ok) Log.w(TAG, "could not start the autostart test")
        return ok
    }

    private suspend fun sync() = syncLock.withLock {
        if (!privilege.isConnected) privilege.connect() // result is re-checked below
        if (!privilege.isConnected) return@withLock     // not connected: the next backend change re-runs sync
        // start only when licensed and something needs the keeper; otherwise stop it
        if (license.isLicensed() && settings.keepRunning.first() && (bubbleWanted() || passengerAmbient.wantsWallpaper())) ensure() else stop()
    }

    /** Whether the bubble is enabled and the UI is in professional mode. */
    private suspend fun bubbleWanted(): Boolean =
        settings.bubble.first() && settings.uiMode.first() == com.welriro.wolfos.core.model.UiMode.PROFESSIONAL

    /** Starts the keeper for the currently wanted service when the liveness probe does not report it up. */
    private suspend fun ensure() {
        val probe = privilege.execDroppable(KeeperScripts.liveness(apkPath))
        val realtimeAlive = probe?.output?.contains("up")
        if (realtimeAlive == true) return 
        // A null probe result (dropped, or with no output) while still connected is not taken as
        // "down", so no launch happens.
        if (realtimeAlive == null && privilege.isConnected) return
        val now = SystemClock.elapsedRealtime()
        // launchedAt starts at 0, so launches are also skipped in the first 30 s after boot.
        // Example: launchedAt = 20_000 and now = 45_000 gives 25_000 < 30_000, so nothing is
        // launched.
        if (now - launchedAt < LAUNCH_GRACE_MS) return 
        // This is set before exec, so a failed launch also holds off retries for the grace period.
        launchedAt = now
        val showBubble = bubbleWanted()
        // When both the bubble and the ambient wallpaper are wanted, the bubble service is
        // launched.
        val serviceName = if (showBubble) BUBBLE_SERVICE else AMBIENT_SERVICE
        val launched = (privilege as PrivilegedShell).exec(KeeperScripts.launch(apkPath, userId, uid, context.packageName, serviceName))
        Log.i(TAG, "keeper launched (${launched?.success}) to start $serviceName")
    }

    // elapsedRealtime of the last launch; launches within LAUNCH_GRACE_MS of it are skipped
    private var launchedAt = 0L

    private fun stop() {
        privilege.execDroppable(KeeperScripts.stop())
    }

    /**
     * Compares the stored boot record with the current adbd pid, logs the verdict and
     * records this connect.
     */
    private suspend fun evaluateAutostart() {
        val record = settings.bootRecord.first()
        val currentPid = (privilege as com.welriro.wolfos.data.privilege.PrivilegedShell)
            .exec("pidof adbd")?.output?.trim()?.split(' ')?.firstOrNull()?.toIntOrNull()
        val verdict = AutostartStatus.evaluate(
            record.lastAdbdPid, currentPid, record.lastBootAt, record.lastConnectAt,
        )
        if (verdict != AutostartVerdict.UNKNOWN) {
            Log.i(TAG, "the car ${verdict.name.lowercase()} (adbd $currentPid)")
        }
        settings.recordConnect(
            currentPid,
            System.currentTimeMillis(),
            verdict.takeIf { it != AutostartVerdict.UNKNOWN }?.name,
        )
    }

    private companion object {
        const val TAG = "Keeper"
        /** Watchdog tick interval. */
        const val TICK_MS = 20_000L
        const val PER_USER_RANGE = 100_000

        /** Minimum spacing between two keeper launches. */
        internal const val LAUNCH_GRACE_MS = 30_000L

        // Service names in short form ("." + class name without the package prefix)
        // for the launch script.
        val BUBBLE_SERVICE = "." + BubbleService::class.java.name.removePrefix("com.welriro.wolfos.")
        /**
         * For example, the bubble service becomes ".data.bubble.BubbleService". A name without the
         * prefix is kept whole.
         */
        val AMBIENT_SERVICE = "." + PassengerAmbientService::class.java
            .name.removePrefix("com.welriro.wolfos.")

    }

}
