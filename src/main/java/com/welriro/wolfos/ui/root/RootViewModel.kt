/*
 * RootViewModel holds the state the screen root observes: settings-backed theme, UI mode and setup
 * flags, launcher capabilities recomputed on every display change, and the privileged-access
 * connection. Building the model starts connectAccess, which retries privilege.connect() with
 * growing delays until it succeeds, then runs onConnected. reactivate adds a deadline on top of
 * that same loop. Screen jobs and reactivation failures both report through the one-shot messages
 * flow. connectAccess, reactivate and onConnected all read or write _accessState, and the
 * connecting and reactivating handles keep at most one loop and one waiter alive.
 */
package com.welriro.wolfos.ui.root

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.LauncherCapabilities
import com.welriro.wolfos.core.model.ThemeAccent
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.displays.DisplayRepository
import com.welriro.wolfos.data.keeper.KeeperController
import com.welriro.wolfos.data.launcher.ScreenCleaner
import com.welriro.wolfos.data.launcher.ScreenJobs
import com.welriro.wolfos.data.launcher.ScreenMover
import com.welriro.wolfos.data.launcher.WindowLauncher
import com.welriro.wolfos.data.privilege.ConnectRetry
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.split.SplitLauncher
import com.welriro.wolfos.ui.util.UiMessage
import com.welriro.wolfos.ui.util.toUiMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Screen-root state: theme, launcher capabilities, screen jobs and the privileged-access connection.
 */
class RootViewModel(
    private val settingsRepository: SettingsRepository,
    private val displayRepository: DisplayRepository,
    private val windowLauncher: WindowLauncher,
    private val privilege: PrivilegeManager,
    private val screenCleaner: ScreenCleaner,
    private val screenMover: ScreenMover,
    private val screenJobs: ScreenJobs,
    private val keeper: KeeperController,
    private val splitLauncher: SplitLauncher,
) : ViewModel() {

    companion object {
        /** Failed connection attempts after which the state flips to DISCONNECTED. */
        private const val STABLE_ATTEMPTS = 4

        /** Deadline for access to become connected before [reactivate] reports failure. */
        private const val REACTIVATE_WAIT_MS = 25_000L

        /**
         * Requires the application object to be AppLauncherApplication, because the cast throws
         * for any other Application.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val container = (this[APPLICATION_KEY] as AppLauncherApplication).container
                RootViewModel(
                    container.settingsRepository,
                    container.displayRepository,
                    container.windowLauncher,
                    container.privilege,
                    container.screenCleaner,
                    container.screenMover,
                    container.screenJobs,
                    container.keeperController,
                    container.splitLauncher,
                )
            }
        }
    }

    /**
     * With SharingStarted.Eagerly, collection starts when the model is built and lasts until
     * viewModelScope is cancelled. The given default shows only until the repository first emits.
     */
    val themeMode = settingsRepository.themeMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeMode.SYSTEM)

    val accent = settingsRepository.themeAccent
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemeAccent.of(ThemePalette.EMBER))

    val uiMode = settingsRepository.uiMode
        .stateIn(viewModelScope, SharingStarted.Eagerly, UiMode.PROFESSIONAL)

    val setupCompleted = settingsRepository.setupCompleted
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * The emitted display list itself is ignored and only triggers a fresh
     * windowLauncher.capabilities() call. Until displays first emit, the value stays NONE.
     */
    val capabilities: StateFlow<LauncherCapabilities> = displayRepository.observeDisplays()
        .map { windowLauncher.capabilities() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, LauncherCapabilities.NONE)

    /**
     * Starts as CONNECTED when privilege already reports a connection, so the connectAccess call
     * in init returns at its first check.
     */
    private val _accessState = MutableStateFlow(
        if (privilege.isConnected) AccessState.CONNECTED else AccessState.CONNECTING,
    )
    val accessState: StateFlow<AccessState> = _accessState.asStateFlow()

    /** Session-level "enter launcher anyway" flag. */
    private val _accessSkipped = MutableStateFlow(false)
    val accessSkipped: StateFlow<Boolean> = _accessSkipped.asStateFlow()

    val privilegeBackend: StateFlow<PrivilegedShell.Backend> = privilege.backendState

    /** A screen job is running ([ScreenJobs]). */
    val screenBusy: StateFlow<Boolean> = screenJobs.running

    /** One-shot messages for the UI. */
    private val _messages = MutableSharedFlow<UiMessage>(extraBufferCapacity = 4)
    val messages: SharedFlow<UiMessage> = _messages.asSharedFlow()

    /**
     * Handle to the current retry loop, so that connectAccess can cancel it before starting
     * another.
     */
    private var connecting: Job? = null
    private var reactivating: Job? = null

    /** Both screen jobs go through the [ScreenJobs] gate. */
    fun clearScreen(screen: CarDisplay) = onScreen { screenCleaner.clear(screen).toUiMessage() }
    fun bringHere(from: CarDisplay, to: CarDisplay) =
        onScreen { screenMover.bringHere(from, to).toUiMessage() }

    /** Runs [job] through the shared [ScreenJobs] gate and emits its message, if any. */
    private fun onScreen(job: suspend () -> UiMessage?) {
        viewModelScope.launch {
            // Nothing is emitted when the result of screenJobs.run is null.
            screenJobs.run(job)?.let { _messages.tryEmit(it) }
        }
    }

    /**
     * Property initializers and init blocks run in textual order. This block must stay below
     * _accessState and connecting, or connectAccess would read them before they are set.
     */
    init {
        connectAccess()
    }

    /** Connects privileged access, retrying until it succeeds. */
    fun connectAccess() {
        if (_accessState.value == AccessState.CONNECTED) return
        // Cancelling the old loop keeps only one retry loop running. It also resets the attempt
        // count, so a manual retry shows CONNECTING again for the next three failures.
        connecting?.cancel()
        _accessState.value = AccessState.CONNECTING
        connecting = viewModelScope.launch {
            var attempts = 0
            while (!privilege.connect()) {
                attempts++
                if (attempts >= STABLE_ATTEMPTS) _accessState.value = AccessState.DISCONNECTED
                delay(ConnectRetry.delayAfter(attempts))
            }
            onConnected()
        }
    }

    /**
     * One-shot reactivation: kick a connection round ([connectAccess]) and wait —
     * deadlined — for access to report connected. Reports [R.string.reactivate_failed]
     * if it doesn't in time. Deduplicates against a pending attempt — double taps can't stack.
     */
    fun reactivate() {
        // The waiter is started only after connectAccess has set CONNECTING, so first() cannot
        // match a stale state.
        if (_accessState.value == AccessState.CONNECTED) return
        if (reactivating?.isActive == true) return
        connectAccess()
        reactivating = viewModelScope.launch {
            // first() checks the current StateFlow value before waiting, so a connection made in
            // between completes the wait at once. On timeout only the message is emitted: the
            // connecting loop is not cancelled and keeps retrying.
            if (withTimeoutOrNull(REACTIVATE_WAIT_MS) {
                    accessState.first { it == AccessState.CONNECTED }
                } == null
            ) _messages.tryEmit(UiMessage(R.string.reactivate_failed))
        }
    }

    /** Steps at the top of every successful connection. */
    private suspend fun onConnected() {
        // Set first, so that observers see CONNECTED before the slower follow-up steps run.
        _accessState.value = AccessState.CONNECTED
        settingsRepository.setSetupCompleted()
        displayRepository.invalidateUsers()
        keeper.onConnected()
        // Restoring leftovers can take long, so it runs off the main thread.
        withContext(Dispatchers.IO) {
            // Runs inside the connecting job, so cancelling that job through connectAccess can
            // also interrupt this restore.
            splitLauncher.restoreLeftover()
        }
    }
}
