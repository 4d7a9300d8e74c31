package com.welriro.wolfos.ui.home

import android.net.Uri
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppActionResult
import com.welriro.wolfos.core.model.AppFilter
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.InstallOutcome
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.core.model.RunningWindow
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.data.apps.AppActionsRepository
import com.welriro.wolfos.data.apps.InstalledAppsRepository
import com.welriro.wolfos.data.displays.DisplayRepository
import com.welriro.wolfos.data.launcher.WindowLauncher
import com.welriro.wolfos.ui.util.LaunchEvent
import com.welriro.wolfos.ui.util.UiMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Single source of truth for the home screen.
 *
 * - [uiState] — the app catalog + user selection (display, filter, query).
 * - [openWindows] — our own [WindowLauncher.runningWindows] combined with the windows found on
 *   the car's displays by [watchOpenApps].
 */
class HomeViewModel(
    private val installedAppsRepository: InstalledAppsRepository,
    private val appActionsRepository: AppActionsRepository,
    private val displayRepository: DisplayRepository,
    private val windowLauncher: WindowLauncher,
) : ViewModel() {

    private var moveCheckJob: Job? = null

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** Windows found on the car's displays by [watchOpenApps]. */
    private val windowsOnCar = MutableStateFlow<List<RunningWindow>>(emptyList())

    /**
     * Package name → [RunningWindow.launchedAt] of recent-only windows closed via [closeWindow];
     * [watchOpenApps] hides such windows unless they were launched later.
     */
    private val dismissedRecent = HashMap<String, Long>()

    /**
     * Everything we can see on the car: our own running windows plus the ones found by
     * [watchOpenApps] (deduplicated by [RunningWindow.instanceId]; a recent-only entry is dropped
     * once its package has a live window).
     */
    val openWindows: StateFlow<List<RunningWindow>> =
        combine(windowLauncher.runningWindows, windowsOnCar) { live, openFallback ->
            val visibleIds = live.mapTo(mutableSetOf()) { it.instanceId }
            val visiblePackages = live.mapTo(mutableSetOf()) { it.app.packageName }
            // Recent-only entries are dropped once their package is live
            val restored = openFallback.filter { window ->
                window.instanceId !in visibleIds &&
                    (!window.recentOnly || window.app.packageName !in visiblePackages)
            }
            // Live windows come first in their own order; for example, live [A] and fallback [A, B]
            // give [A, B].
            live + restored
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, windowLauncher.runningWindows.value)

    /**
     * One-shot launch results. A [SharedFlow] with a buffer, not a [StateFlow]: results are not
     * replayed to a re-attaching collector.
     */
    private val _events = MutableSharedFlow<LaunchEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<LaunchEvent> = _events.asSharedFlow()

    /** One-shot results of right-click actions for the UI — snackbars. */
    private val _messages = MutableSharedFlow<UiMessage>(extraBufferCapacity = 4)
    val messages: SharedFlow<UiMessage> = _messages.asSharedFlow()

    init {
        observeDisplays()
        observeApps()
    }

    private fun observeApps() {
        installedAppsRepository.start()
        viewModelScope.launch {
            installedAppsRepository.apps.collect { apps ->
                _uiState.update { it.copy(apps = apps.orEmpty(), isLoading = apps == null) }
            }
        }
    }

    private fun observeDisplays() {
        viewModelScope.launch {
            displayRepository.observeDisplays().collect { displays ->
                _uiState.update { state ->
                    val stillExists = displays.any { it.displayId == state.selectedDisplayId }
                    // The selection survives only while its display still exists; otherwise the
                    // first display is taken, or null when there are none.
                    val selected = if (stillExists) state.selectedDisplayId else displays.firstOrNull()?.displayId
                    state.copy(
                        displays = displays,
                        displaysLoaded = true,
                        selectedDisplayId = selected,
                    )
                }
            }
        }
    }

    /** Reloads both the list of apps and the displays. */
    fun refreshApps() {
        viewModelScope.launch {
            _uiState.update { it.copy(refreshing = true) }

            // Displays load on IO while the apps refresh; the await comes only after refresh
            // returns.
            val freshDisplays = async(Dispatchers.IO) { displayRepository.currentDisplays() }
            installedAppsRepository.refresh()
            val displays = freshDisplays.await()

            // Same selection rule as in observeDisplays.
            _uiState.update { state ->
                val stillExists = displays.any { it.displayId == state.selectedDisplayId }
                val selected = if (stillExists) state.selectedDisplayId else displays.firstOrNull()?.displayId
                state.copy(
                    refreshing = false,
                    displays = displays,
                    displaysLoaded = true,
                    selectedDisplayId = selected,
                )
            }
        }
    }

    fun onQueryChange(query: String) = _uiState.update { it.copy(query = query) }

    fun onSelectFilter(filter: AppFilter) = _uiState.update { it.copy(filter = filter) }

    fun onSelectDisplay(displayId: Int) = _uiState.update { it.copy(selectedDisplayId = displayId) }

    fun onSelectWindowMode(mode: WindowMode) = _uiState.update { it.copy(windowMode = mode) }

    // region Actions

    /**
     * Launches [app] onto [display] (or the selected one by default). If the display belongs to
     * another user, the app is first installed for that user
     * ([AppActionsRepository.installForUser]) and launched only if that succeeded.
     */
    fun launch(app: CarApp, display: CarDisplay? = null) {
        val state = _uiState.value
        // Without a given or selected display, nothing is launched and no event is sent.
        val target = display ?: state.selectedDisplay ?: return
        val mode = state.windowMode
        // If we've already got a window on this screen, don't launch a second one.
        val existing = openWindows.value.find {
            it.app.id == app.id && it.displayId == target.displayId && it.mode == mode
        }
        // Null when the display has no user or belongs to this user; the app is then launched
        // directly.
        val targetUser = target.userId?.takeIf { it != appActionsRepository.ownUserId }
        if (targetUser == null) {
            viewModelScope.launch {
                val result = withContext(Dispatchers.IO) {
                    if (existing != null) windowLauncher.bringToFront(existing) else windowLauncher.launch(app, target, mode)
                }
                // tryEmit does not suspend; with no active collector, or a full buffer, the event
                // is dropped.
                _events.tryEmit(LaunchEvent(result, app.label, target))
            }
        } else {
            viewModelScope.launch {
                val outcome = appActionsRepository.installForUser(app, targetUser)
                val result = when {
                    outcome is InstallOutcome.Installed ->
                        withContext(Dispatchers.IO) {
                            if (existing != null) windowLauncher.bringToFront(existing) else windowLauncher.launch(app, target, mode)
                        }
                    // NotAnApk and Failed both become a Failed result carrying the outcome text.
                    outcome == InstallOutcome.NoPrivilege -> LaunchResult.PrivilegeRequired
                    else -> LaunchResult.Failed(
                        IllegalStateException("${app.packageName} is not installed for user $targetUser: $outcome"),
                    )
                }
                _events.tryEmit(LaunchEvent(result, app.label, target))
            }
        }
    }

    /** Brings an already open [window] to the front and reports the result. */
    fun bringToFront(window: RunningWindow) {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                windowLauncher.bringToFront(window)
            }
            // opened = true marks a bring-to-front; closeWindow leaves it false.
            emitWindowResult(result, window, opened = true)
        }
    }

    /**
     * Polls the windows on the car's displays every [OPEN_APPS_POLL_MS] into [windowsOnCar],
     * waiting [OPEN_APPS_WAIT_MS] while apps or displays are not loaded yet. While the shell is
     * not connected, a reconnect is tried at most every [OPEN_APPS_RECONNECT_MS].
     */
    suspend fun watchOpenApps() {
        // coroutineScope ties any pending connectShell to this call, so cancelling the caller
        // stops both the loop and the reconnect.
        coroutineScope {
            // Zero lets the first poll try a reconnect at once.
            var nextReconnectAt = 0L
            while (true) {
                val state = _uiState.value
                // Polling needs the catalog to map packages to apps, so it waits in 500 ms steps
                // until apps and displays are both loaded.
                if (state.apps.isEmpty() || state.displays.isEmpty()) {
                    delay(OPEN_APPS_WAIT_MS)
                    continue
                }
                val now = SystemClock.elapsedRealtime()
                // The reconnect runs as a child, so polling does not wait for it. The next attempt
                // is scheduled whatever the outcome: a try at 10000 blocks further tries until
                // 40000.
                if (!windowLauncher.shellConnected && now >= nextReconnectAt) {
                    launch { windowLauncher.reconnectShell() }
                    nextReconnectAt = now + OPEN_APPS_RECONNECT_MS
                }
                val appsByPackage = state.apps.associateBy { it.packageName }
                val found = windowLauncher.windowsOnCar(state.displays) { appsByPackage[it] }
                // A null result leaves the last list in place instead of clearing it.
                if (found != null) {
                    windowsOnCar.value = found.filter { window ->
                        !window.recentOnly ||
                            window.launchedAt > (dismissedRecent[window.app.packageName] ?: Long.MIN_VALUE)
                    }
                }
                delay(OPEN_APPS_POLL_MS)
            }
        }
    }

    /**
     * Closes [window]: it is removed from [windowsOnCar] right away (recent-only windows are
     * also remembered in [dismissedRecent]) and the result of the close is reported.
     */
    fun closeWindow(window: RunningWindow) {
        // Recorded before the list is trimmed, so the next poll does not bring the window back.
        // Keyed by package, so only the latest dismissal per package is kept.
        if (window.recentOnly) dismissedRecent[window.app.packageName] = window.launchedAt
        // Removed right away, before the close result is known; a window that is still there is
        // listed again by the next poll.
        windowsOnCar.update { list -> list.filter { it.instanceId != window.instanceId } }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { windowLauncher.close(window) }
            emitWindowResult(result, window)
        }
    }

    private fun emitWindowResult(result: LaunchResult, window: RunningWindow, opened: Boolean = false) {
        val state = _uiState.value
        // Null when the window's display is no longer listed.
        val display = state.displays.firstOrNull { it.displayId == window.displayId }
        _events.tryEmit(LaunchEvent(result, window.app.label, display, isLaunch = false, opened = opened))
    }

    // endregion

    // region App actions (right-click on an app card)

    /** Exports [app]'s APK and reports the result. */
    fun onExportApk(app: CarApp) = runAction(app) {
        when (val result = appActionsRepository.exportApk(app)) {
            is AppActionResult.Done ->
                UiMessage(R.string.export_done, listOf(result.detail ?: app.label))
            else -> UiMessage(R.string.export_failed, listOf(app.label))
        }
    }

    /** Opens [app]'s system settings page; only a failure is reported. */
    fun onOpenAppSettings(app: CarApp) = runAction(app) {
        val result = appActionsRepository.openAppSettings(app, displayId = null)
        when (result) {
            is AppActionResult.Done, AppActionResult.Delegated -> null  // no toast
            is AppActionResult.Failed -> UiMessage(R.string.app_settings_failed, listOf(app.label))
        }
    }

    /** Clears [app]'s data and reports the result. */
    fun onClearData(app: CarApp) = runAction(app) {
        when (appActionsRepository.clearData(app)) {
            is AppActionResult.Done ->
                UiMessage(R.string.clear_data_done, listOf(app.label))
            AppActionResult.Delegated ->
                UiMessage(R.string.clear_data_delegated, listOf(app.label))
            is AppActionResult.Failed ->
                UiMessage(R.string.clear_data_failed, listOf(app.label))
        }
    }

    /** Uninstalls [app]; the catalog is refreshed only after a confirmed removal. */
    fun onUninstall(app: CarApp) = runAction(app) {
        when (val result = appActionsRepository.uninstall(app)) {
            is AppActionResult.Done -> {
                // refreshApps starts its own coroutine, so the message is sent without waiting for
                // the reload.
                refreshApps()
                UiMessage(R.string.uninstall_done, listOf(app.label))
            }
            // The removal isn't confirmed — just show a hint, leaving the list alone.
            AppActionResult.Delegated -> UiMessage(R.string.uninstall_delegated, listOf(app.label))
            is AppActionResult.Failed ->
                UiMessage(
                    if (app.isSystem) R.string.uninstall_system_failed else R.string.uninstall_failed,
                    listOf(app.label),
                )
        }
    }

    /** Runs a right-click action bound to the card (it gets busy/disabled) and reports the result. */
    private fun runAction(app: CarApp, action: suspend () -> UiMessage?) {
        viewModelScope.launch {
            // Holds a single package: a later action replaces the mark, and any finishing action
            // sets it back to null.
            _uiState.update { it.copy(busyPackage = app.packageName) }
            val message = action()
            _uiState.update { it.copy(busyPackage = null) }
            // A null message shows nothing; tryEmit drops it if the buffer of 4 is full.
            message?.let { _messages.tryEmit(it) }
        }
    }

    // endregion

    // region APK install

    /** Step 1: the install button was pressed; a display is to be chosen. */
    fun onInstallClicked() = _uiState.update { it.copy(install = InstallUiState.ChoosingDisplay) }

    /** Step 2: a target display was chosen, the system file picker is to be shown. */
    fun onInstallDisplayChosen(display: CarDisplay) =
        _uiState.update { it.copy(install = InstallUiState.AwaitingFile(display)) }

    /** Dismisses the install dialog — only when not mid-installation. */
    fun onInstallDismissed() {
        // Ignored while the install is busy, so the dialog cannot vanish mid-install.
        if (_uiState.value.install.isBusy) return
        _uiState.update { it.copy(install = InstallUiState.Hidden) }
    }

    /** Step 3: the file picker returned [uri]; copying and installation follow. */
    fun onInstallFilePicked(uri: Uri?) {
        // The display is read before any state change; without an AwaitingFile state it is null
        // and installApk gets no display or user.
        val display = (_uiState.value.install as? InstallUiState.AwaitingFile)?.display
        if (uri == null) {
            // A cancelled picker just hides the dialog.
            _uiState.update { it.copy(install = InstallUiState.Hidden) }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(install = InstallUiState.Copying(0f)) }

            val outcome = appActionsRepository.installApk(
                uri = uri,
                displayId = display?.displayId,
                targetUserId = display?.userId,
                onProgress = { fraction ->
                    _uiState.update { state ->
                        if (state.install is InstallUiState.Copying) {
                            state.copy(install = InstallUiState.Copying(fraction))
                        } else {
                            state
                        }
                    }
                },
                onInstalling = { label ->
                    _uiState.update { it.copy(install = InstallUiState.Installing(label)) }
                },
            )

            // The final state replaces whatever the callbacks left.
            _uiState.update { it.copy(install = outcome.toUiState()) }
            // A new app appeared — refresh the catalog so that it shows up right away.
            if (outcome is InstallOutcome.Installed) refreshApps()
        }
    }

    private fun InstallOutcome.toUiState(): InstallUiState = when (this) {
        is InstallOutcome.Installed -> InstallUiState.Done(appLabel)
        InstallOutcome.NotAnApk -> InstallUiState.Failed(R.string.install_not_apk)
        InstallOutcome.NoPrivilege -> InstallUiState.Failed(R.string.install_no_privilege)
        is InstallOutcome.Failed -> InstallUiState.Failed(R.string.install_failed, detail)
    }

    // endregion

    // region Move-to-screen (package migration)

    /**
     * Step 1 of the move: offers every other user that owns a display as a target (one entry per
     * user), then checks in the background for which of them [app] is already installed.
     */
    fun onMoveRequested(app: CarApp) {
        val own = appActionsRepository.ownUserId
        val targets = _uiState.value.displays
            .mapNotNull { display -> display.userId?.takeIf { it != own }?.let { MoveTarget(display, it) } }
            .distinctBy { it.userId }

        // The third argument is true only when targets exist, i.e. only when the background check
        // below is launched.
        _uiState.update { it.copy(move = MoveUiState.Choosing(app, targets, targets.isNotEmpty())) }

        // An earlier check is cancelled even when no targets remain, so its result cannot tag this
        // dialog.
        moveCheckJob?.cancel()
        if (targets.isEmpty()) return
        moveCheckJob = viewModelScope.launch {
            // One query for all target users.
            val installed = appActionsRepository.installedForUsers(
                app.packageName,
                targets.map { it.userId },
            )
            _uiState.update { state ->
                val choosing = state.move as? MoveUiState.Choosing ?: return@update state
                if (choosing.app.id != app.id) return@update state // another dialog took over
                // Users missing from the result map get null.
                val tagged = choosing.targets.map { it.copy(installed = installed[it.userId]) }
                state.copy(move = choosing.copy(targets = tagged, checking = false))
            }
        }
    }

    /** Step 2: a target was chosen — run the copy in the background, then report the result. */
    fun onMoveTargetChosen(target: MoveTarget) {
        // Ignored unless the move dialog is choosing a target.
        val app = (_uiState.value.move as? MoveUiState.Choosing)?.app ?: return
        // The check result would be dropped anyway once the state leaves Choosing; cancelling also
        // stops the query.
        moveCheckJob?.cancel() // stop the installed-check

        _uiState.update { it.copy(move = MoveUiState.Installing(app, target)) }
        viewModelScope.launch {
            val result = when (val outcome = appActionsRepository.installForUser(app, target.userId)) {
                is InstallOutcome.Installed -> MoveUiState.Done(app, target)
                InstallOutcome.NoPrivilege -> MoveUiState.Failed(app, target, R.string.move_no_privilege)
                is InstallOutcome.Failed -> MoveUiState.Failed(app, target, R.string.move_failed, outcome.detail)
                // Not an APK is reported as a plain move failure.
                InstallOutcome.NotAnApk -> MoveUiState.Failed(app, target, R.string.move_failed)
            }
            _uiState.update { it.copy(move = result) }
        }
    }

    /** Dismisses the move dialog — not mid-copy, like [onInstallDismissed]. */
    fun onMoveDismissed() {
        // Ignored while the copy runs; otherwise the pending check is stopped too.
        if (_uiState.value.move.isBusy) return
        moveCheckJob?.cancel()
        _uiState.update { it.copy(move = MoveUiState.Hidden) }
    }

    // endregion

    companion object {
        const val INSTALL_BUSY_KEY = "__install__"
        /**
         * Poll every 3 s, reconnect at most every 30 s, and wait 0.5 s while data is missing.
         */
        const val OPEN_APPS_POLL_MS = 3000L
        const val OPEN_APPS_RECONNECT_MS = 30000L
        const val OPEN_APPS_WAIT_MS = 500L

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Assumes the Application is AppLauncherApplication; any other class fails the
                // cast.
                val container = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AppLauncherApplication).container
                HomeViewModel(
                    container.installedAppsRepository,
                    container.appActionsRepository,
                    container.displayRepository,
                    container.windowLauncher,
                )
            }
        }
    }
}
