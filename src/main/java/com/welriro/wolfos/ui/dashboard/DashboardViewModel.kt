/*
 * Builds the dashboard's screen state from the car status stream and keeps a rolling history of
 * speed readings. It also runs three switches, for hotspot, roaming and AC, each merging its
 * controller's own status stream with an optimistic busy status that is sent when the user flips
 * the switch. A restart dialog shares `_restart` and `countdownJob`: `askRestart` opens the dialog
 * and starts a countdown, and either the countdown or the user then calls `confirmRestart`.
 * `cancelRestart` can stop the countdown and reset the state at any point before that.
 */
package com.welriro.wolfos.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AcState
import com.welriro.wolfos.core.model.AcStatus
import com.welriro.wolfos.core.model.HotspotState
import com.welriro.wolfos.core.model.HotspotStatus
import com.welriro.wolfos.core.model.RestartOutcome
import com.welriro.wolfos.core.model.RoamingState
import com.welriro.wolfos.core.model.RoamingStatus
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.data.cardata.CarStatusRepository
import com.welriro.wolfos.data.climate.ClimateController
import com.welriro.wolfos.data.hotspot.HotspotController
import com.welriro.wolfos.data.power.RestartController
import com.welriro.wolfos.data.roaming.RoamingController
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.scan
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DashboardViewModel(
    carStatusRepository: CarStatusRepository,
    private val hotspot: HotspotController,
    private val roaming: RoamingController,
    private val climate: ClimateController,
    private val power: RestartController,
) : ViewModel() {

    /**
     * Each status is folded into the previous state. With 40 speeds already stored, a new speed is
     * appended and `takeLast` drops the oldest, so the list stays at 40. When `stateIn` stops
     * collecting and later restarts, `scan` starts again from an empty `DashboardUiState`.
     */
    val uiState: StateFlow<DashboardUiState> = carStatusRepository.observeStatus()
        .scan(DashboardUiState()) { state, status ->
            val speed = status.vehicleReadings.firstOrNull { it.metric == VehicleMetric.SPEED }?.value
            // A status without a SPEED reading clears the history instead of keeping the old
            // points.
            val history = if (speed == null) {
                emptyList()
            } else {
                (state.speedHistory + speed).takeLast(SPEED_HISTORY_SIZE)
            }
            // Only `status` and `speedHistory` are set, so other fields keep their default values.
            DashboardUiState(status = status, speedHistory = history)
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState())

    /**
     * A conflated channel keeps only the latest unread value. Quick repeated taps collapse into
     * the last one, and `send` never suspends.
     */
    private val hotspotSwitches = Channel<Boolean>(Channel.CONFLATED)
    /**
     * For each switch request, the flow first emits the current value with the requested state and
     * `busy = true`. It then emits whatever `setEnabled` returns. `hotspot.observe()` emissions
     * are merged in and can arrive between these two.
     */
    val hotspotStatus: StateFlow<HotspotStatus> =
        merge(
            hotspot.observe(),
            hotspotSwitches.receiveAsFlow().transform { enabled ->
                emit(
                    hotspotStatus.value.copy(
                        state = if (enabled) HotspotState.ON else HotspotState.OFF,
                        busy = true,
                    ),
                )
                // The controller's returned status replaces the optimistic one and ends the busy
                // phase.
                emit(hotspot.setEnabled(enabled))
            },
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HotspotStatus.UNKNOWN)

    private val roamingSwitches = Channel<Boolean>(Channel.CONFLATED)
    /**
     * Uses the same optimistic two-step emission as `hotspotStatus`, with the roaming controller.
     */
    val roamingStatus: StateFlow<RoamingStatus> =
        merge(
            roaming.observe(),
            roamingSwitches.receiveAsFlow().transform { enabled ->
                emit(
                    roamingStatus.value.copy(
                        state = if (enabled) RoamingState.ON else RoamingState.OFF,
                        busy = true,
                    ),
                )
                emit(roaming.setEnabled(enabled))
            },
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), RoamingStatus.UNKNOWN)

    private val acSwitches = Channel<Boolean>(Channel.CONFLATED)
    /**
     * Uses the same optimistic two-step emission as `hotspotStatus`, with the climate controller.
     */
    val acStatus: StateFlow<AcStatus> =
        merge(
            climate.observe(),
            acSwitches.receiveAsFlow().transform { enabled ->
                emit(
                    acStatus.value.copy(
                        state = if (enabled) AcState.ON else AcState.OFF,
                        busy = true,
                    ),
                )
                emit(climate.setEnabled(enabled))
            },
        ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AcStatus.UNKNOWN)

    private val _restart = MutableStateFlow(RestartUiState())
    val restart: StateFlow<RestartUiState> = _restart.asStateFlow()

    /** Periodically polled availability of the restart action. */
    val restartAvailable: StateFlow<Boolean> =
        flow {
            // The loop runs only while `stateIn` is collecting, and collection stops 5 s after the
            // last subscriber leaves.
            while (true) {
                emit(power.available)
                delay(RESTART_AVAILABLE_POLL_MS)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), initialValue = false)

    private var countdownJob: Job? = null

    /** Open the confirm dialog and start the auto-restart countdown. */
    fun askRestart() {
        // An open dialog already has a countdown running, so a second call does nothing.
        if (_restart.value.open) return
        _restart.value = RestartUiState(open = true, secondsLeft = RESTART_COUNTDOWN)
        countdownJob = viewModelScope.launch {
            var remaining = RESTART_COUNTDOWN
            // With a zero or negative countdown, the restart is confirmed at once.
            if (remaining <= 0) {
                confirmRestart()
                return@launch
            }
            while (remaining > 0) {
                delay(1_000)
                remaining -= 1
                // The countdown only writes `secondsLeft` while the dialog is still open. With 5
                // seconds, it shows 4, 3, 2, 1, 0 and then confirms.
                _restart.update { state ->
                    if (state.open) state.copy(secondsLeft = remaining) else state
                }
            }
            confirmRestart()
        }
    }

    /** Close the dialog and stop the countdown. */
    fun cancelRestart() {
        // Cancelling the job stops any pending auto-confirm before the state is reset.
        countdownJob?.cancel()
        countdownJob = null
        _restart.value = RestartUiState()
    }

    /** Run the restart now. */
    fun confirmRestart() {
        val current = _restart.value
        // This guard makes the countdown and a user tap start at most one restart, and it ignores
        // calls while the dialog is closed.
        if (!current.open || current.restarting) return
        // This stops the countdown when the user confirms before it reaches zero.
        countdownJob?.cancel()
        countdownJob = null
        _restart.update { it.copy(secondsLeft = 0, restarting = true) }
        viewModelScope.launch {
            // `NoPrivilege` and `Refused` each map to a message resource. `Started` gives `null`,
            // so the state stays `restarting`.
            val message = when (power.restart()) {
                RestartOutcome.NoPrivilege -> R.string.dash_restart_no_privilege
                is RestartOutcome.Refused -> R.string.dash_restart_refused
                RestartOutcome.Started -> null
            }
            if (message != null) {
                // Clearing `restarting` and setting `failureRes` keeps the dialog open so the
                // error can be shown.
                _restart.update { it.copy(restarting = false, failureRes = message) }
            }
        }
    }

    /**
     * Sending from a coroutine lets the caller return at once. The value is picked up by the
     * `hotspotStatus` flow.
     */
    fun setHotspotEnabled(enabled: Boolean) {
        viewModelScope.launch { hotspotSwitches.send(enabled) }
    }

    fun setRoamingEnabled(enabled: Boolean) {
        viewModelScope.launch { roamingSwitches.send(enabled) }
    }

    fun setAcEnabled(enabled: Boolean) {
        viewModelScope.launch { acSwitches.send(enabled) }
    }

    companion object {
        /**
         * This is the maximum number of speed points kept in `speedHistory`.
         */
        const val SPEED_HISTORY_SIZE = 40

        /** Seconds the restart dialog waits before auto-confirming. */
        const val RESTART_COUNTDOWN = 5

        /**
         * Sets how often `power.available` is re-read while `restartAvailable` is collected.
         */
        private const val RESTART_AVAILABLE_POLL_MS = 2_000L

        /**
         * The dependencies come from the application's `container`. The cast fails if the
         * application is not an `AppLauncherApplication`.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container =
                    (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                            as AppLauncherApplication)
                        .container
                DashboardViewModel(
                    container.carStatusRepository,
                    container.hotspotController,
                    container.roamingController,
                    container.climateController,
                    container.restartController,
                )
            }
        }
    }
}
