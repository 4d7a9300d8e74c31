package com.welriro.wolfos.ui.root

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.DevFlags
import com.welriro.wolfos.data.license.LicenseCheckResult
import com.welriro.wolfos.data.license.LicensePolicy
import com.welriro.wolfos.data.license.LicenseRepository
import com.welriro.wolfos.data.license.VinReader
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Gates the app on a license check for the car's VIN: reads the VIN, asks whether
 * the car is activated, and publishes the outcome as [state].
 */
class VerificationViewModel(
    private val license: LicenseRepository,
    private val vinReader: VinReader,
    private val clock: () -> Long = System::currentTimeMillis,
    private val skipLicense: Boolean = DevFlags.skipLicense,
) : ViewModel() {

    private val _state = MutableStateFlow<VerificationState>(VerificationState.Starting)
    internal val state: StateFlow<VerificationState> = _state.asStateFlow()

    /** Where the license can be bought. */
    val buyAddress: String get() = license.buyAddress

    private var started = false
    private var lastAttemptAt = 0L
    private var vin: String? = null
    private var work: Job? = null

    /** Idempotent: only the first call starts the check. */
    fun start() {
        // Later calls do nothing, even after a failed check; recheck() is the way to retry.
        if (started) return
        started = true
        if (skipLicense) {
            // Development only — see DevFlags.
            Log.w(TAG, "WOLFOS_SKIP_LICENSE is set: opening without a license check")
            _state.value = VerificationState.Unlocked
            return
        }
        launchWork { resolve() }
    }

    /** Retry now, unless already unlocked. */
    fun recheck() {
        if (skipLicense || !started) return
        if (_state.value is VerificationState.Unlocked) return
        // A known VIN skips a fresh read.
        launchWork { vin?.let { verify(it, silently = false) } ?: readVinAndCheck() }
    }

    /** A timed re-check; skipped when the last attempt was less than a rung ago. */
    fun autoRecheck() {
        // A slack on the interval, so a timer firing on schedule is not skipped.
        if (clock() - lastAttemptAt < RECHECK_INTERVAL_MS - RECHECK_SLACK_MS) return
        // Reached once at least 14 000 ms (15 000 − 1 000) have passed since the last attempt, so
        // a timer firing a little early still gets through.
        recheck()
    }

    /** Coming back to the app: re-validate quietly once the last attempt is older than [REVALIDATE_INTERVAL_MS]. */
    fun onAppVisible() {
        if (skipLicense || !started) return
        if (_state.value !is VerificationState.Unlocked) return
        // That is 21 600 000 ms (6 × 60 × 60 × 1000).
        if (clock() - lastAttemptAt < REVALIDATE_INTERVAL_MS) return
        launchWork {
            // A VIN read here is kept for later checks; with no VIN the job ends without changing
            // the state.
            val car = vin ?: vinReader.read()?.vin?.also { vin = it } ?: return@launchWork
            verify(car, silently = true)
        }
    }

    /** Quietly check again for a purchase, using the known or kept VIN. */
    fun checkForPurchase() {
        if (skipLicense || !started) return
        if (_state.value !is VerificationState.Unlocked) return
        // Too soon after the last attempt.
        if (clock() - lastAttemptAt < RECHECK_INTERVAL_MS - RECHECK_SLACK_MS) return

        launchWork {
            // Uses the kept answer's VIN instead of reading the car; with neither, nothing
            // happens.
            val car = vin ?: license.cached()?.vin ?: return@launchWork
            verify(car, silently = true)
        }
    }

    /** One job at a time: repeated calls must not stack requests. */
    private fun launchWork(block: suspend () -> Unit) {
        // A call made while a check is running is dropped, not queued, so the job in flight
        // decides the state.
        if (work?.isActive == true) return
        work = viewModelScope.launch { block() }
    }

    // --- the flow ---

    private suspend fun resolve() {
        val kept = license.cached()
        if (kept != null && LicensePolicy.opensApp(kept, clock())) {
            // The kept answer still opens the app: unlock now and re-check in the background.
            _state.value = VerificationState.Unlocked
            val reading = vinReader.read()
            when {
                reading == null ->
                    Log.w(TAG, "VIN unreadable; open on the kept answer until it runs out")
                reading.vin == kept.vin -> {
                    vin = reading.vin
                    verify(reading.vin, silently = true)
                }
                else -> {
                    // The kept answer belongs to a different car.
                    Log.w(TAG, "the kept answer is for another car; asking about this one")
                    // Forgetting first means a failed check for this car cannot fall back on the
                    // other car's answer.
                    license.forget()
                    vin = reading.vin
                    verify(reading.vin, silently = false)
                }
            }
            return
        }
        readVinAndCheck()
    }

    private suspend fun readVinAndCheck() {
        // Show that the VIN is being read again.
        _state.value.let { if (it is VerificationState.NoVin) _state.value = it.copy(reading = true) }

        val reading = vinReader.read()
        if (reading == null) {
            _state.value = VerificationState.NoVin(reading = false)
            return
        }
        vin = reading.vin
        verify(reading.vin, silently = false)
    }

    private suspend fun verify(vin: String, silently: Boolean) {
        if (!silently) {
            // Keep what was there on a retry for the same car; start fresh otherwise.
            val previous = _state.value
            // A retry for the same car keeps the last status and time on screen while checking; a
            // new VIN starts from FirstCheck.
            _state.value =
                if (previous is VerificationState.Locked && previous.vin == vin) previous.copy(checking = true)
                else VerificationState.Locked(vin, checking = true,
                    status = LockedStatus.FirstCheck, lastCheckedAt = null)
        }

        // The attempt time is taken before the request, so the throttles count from when a check
        // began, even a slow or failed one.
        lastAttemptAt = clock()
        val result = license.check(vin)
        // The clock is read again after the request, so the kept answer and lastCheckedAt carry
        // the time the answer arrived.
        val now = clock()
        when (result) {
            is LicenseCheckResult.Answered -> {
                val answer = result.check
                if (answer.active) {
                    license.remember(answer, now)
                    _state.value = VerificationState.Unlocked
                } else {
                    // Dropping the kept answer stops a later start from opening the app on it.
                    license.forget()
                    _state.value = VerificationState.Locked(
                        vin = vin,
                        checking = false,
                        status = LockedStatus.NotActivated,
                        lastCheckedAt = now,
                    )
                }
            }

            LicenseCheckResult.NotConfigured -> noAnswer(vin, LockedStatus.NotConfigured, now)
            is LicenseCheckResult.Failed -> noAnswer(vin, LockedStatus.CouldNotCheck(result.failure), now)
        }
    }

    /**
     * No answer from the server. While unlocked, a still-usable kept answer keeps
     * the app open; otherwise lock with the given reason.
     */
    private suspend fun noAnswer(vin: String, status: LockedStatus, now: Long) {
        // Only silent checks leave the state Unlocked, so only they can fall back on the kept
        // answer; a non-silent check has already set Locked and so locks on failure.
        val useIt = _state.value is VerificationState.Unlocked &&
            LicensePolicy.isUsable(license.cached(), vin, now)
        if (!useIt) {
            _state.value = VerificationState.Locked(
                vin = vin,
                checking = false,
                status = status,
                lastCheckedAt = now,
            )
        }
        // Otherwise: stay Unlocked.
    }

    companion object {
        /** Re-check interval while locked. */
        const val RECHECK_INTERVAL_MS = 15_000L

        /** Slack on [RECHECK_INTERVAL_MS] so a timer-driven re-check is not skipped. */
        private const val RECHECK_SLACK_MS = 1_000L

        /** While running on the kept answer: re-validate every six hours, not every 15 s. */
        private const val REVALIDATE_INTERVAL_MS = 6L * 60 * 60 * 1000

        private const val TAG = "VerificationGate"

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast fails unless the application class is AppLauncherApplication.
                val container = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AppLauncherApplication).container
                VerificationViewModel(container.licenseRepository, container.vinReader)
            }
        }
    }
}
