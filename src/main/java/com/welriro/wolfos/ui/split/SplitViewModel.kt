package com.welriro.wolfos.ui.split

import android.util.Log
import android.view.Surface
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.PaneArrangement
import com.welriro.wolfos.core.model.PaneDivider
import com.welriro.wolfos.core.model.PaneGrid
import com.welriro.wolfos.data.apps.InstalledAppsRepository
import com.welriro.wolfos.data.mirror.MirrorHostClient
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.split.PaneDensity
import com.welriro.wolfos.data.split.PaneSize
import com.welriro.wolfos.data.split.PinPolicy
import com.welriro.wolfos.data.split.ResizeThrottle
import com.welriro.wolfos.data.split.SplitLauncher
import com.welriro.wolfos.data.split.SplitSession
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * Everything the split screen needs: the pane list, the arrangement, which
 * panel currently holds which app, and the display handles.
 */
class SplitViewModel(
    private val privilege: PrivilegedShell,
    private val mirrorHost: MirrorHostClient,
    private val launcher: SplitLauncher,
    private val installedApps: InstalledAppsRepository,
    private val settings: SettingsRepository,
) : ViewModel() {

  /**
   * Every write goes through update, which may rerun its lambda if another writer got in first, so
   * lambdas compute from the current value they are given.
   */
  private val _state = MutableStateFlow(SplitUiState())
  val state: StateFlow<SplitUiState> = _state.asStateFlow()

  /** Display handles, kept apart from the UI state because they are not data. */
  private val runtimes = mutableMapOf<Int, PaneRuntime>()

  /** Per-pane pin bookkeeping, shared with the pin loop on the IO dispatcher. */
  private val pinPolicies: MutableMap<Int, PinPolicy> = ConcurrentHashMap()

  /** Pending darkening of the panes while the launcher is away. */
  private var darkJob: kotlinx.coroutines.Job? = null

  /** Whether the split screen is the thing on screen. */
  private var active = false

  /** An in-flight restore, so a quick hide-then-show cannot build the panes twice. */
  private var entering: kotlinx.coroutines.Job? = null

  /** An in-flight exit cleanup, so a quick re-entry cannot mirror a dying pane. */
  private var exiting: kotlinx.coroutines.Job? = null

  /**
   * Not tied to viewModelScope, so teardowns started at exit or close run to completion;
   * SupervisorJob keeps one failed teardown from cancelling the others.
   */
  private val closingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private var pinJob: kotlinx.coroutines.Job? = null

  /** Touch injection into the panes' displays, opened once for the view model's life. */
  private var injector: MirrorHostClient.TouchInjector? = null

  init {
    installedApps.start()
    viewModelScope.launch {
      injector = withContext(Dispatchers.IO) { mirrorHost.touchInjector() }
    }

    viewModelScope.launch {
      // A null app list becomes empty, so the state's apps is never null.
      installedApps.apps.collect { all -> _state.update { it.copy(apps = all ?: emptyList()) } }
    }
    // The session is saved while the split is active; a null session never overwrites the saved
    // one.
    viewModelScope.launch {
      _state
          .map { it.session() }
          .distinctUntilChanged()
          .collect { session -> if (active && session != null) settings.setSplitSession(session) }
    }
    // Pinning follows the panes: whenever one starts or exits, re-pin the set
    // the live ones hold rather than waiting for the next explicit open.
    viewModelScope.launch {
      // distinctUntilChanged keeps query, chrome and seam changes from retriggering pinning; an
      // empty target set never starts a loop.
      _state
          .map { it.pinTargets() }
          .distinctUntilChanged()
          .collect { if (it.isNotEmpty()) ensurePinning() }
    }
  }

  fun enter() {
    // Repeated calls while active do nothing.
    if (active) return
    active = true
    entering = viewModelScope.launch {
      // Wait for a previous session to finish dismantling its panes.
      exiting?.join()

      // Bring the launcher's runtime settings back before the first pane comes up.
      withContext(Dispatchers.IO) {
        // A failure is logged only; the restore goes ahead.
        runCatching {
          launcher.restoreLeftover()
          launcher.allowResizing()
        }
            .onFailure { Log.w(TAG, "restoring the launcher's settings failed", it) }
      }

      // Keep the panes launched last time on their way back.
      val saved = runCatching { settings.splitSession.first() }.getOrNull()
      // A restore cancelled by exit stops here rather than building panes after the reset.
      ensureActive()
      // With no saved session every pane starts EMPTY.
      val prior = saved?.let { appsFor(it) }.orEmpty()
      restore(saved, prior)
    }
  }

  fun exit(dropping: Int? = null) {
    if (!active) return
    active = false
    // Cancel the restore first so it cannot refill panes after the reset below.
    entering?.cancel()
    entering = null
    pinJob?.cancel()
    pinJob = null
    darkJob?.cancel()
    darkJob = null
    pinPolicies.clear()
    // Snapshot the layout for next time.
    val snapshot = _state.value
    val session = snapshot
        .copy(
            panes = snapshot.panes.map { if (it.paneId == dropping) it.copy(app = null) else it },
        )
        .session()
    // Every placement that was ours, across panes and stashed slots.
    val apps = (snapshot.panes + snapshot.stashed).mapNotNull { it.app?.packageName }
    val panes = runtimes.values.toList()
    // Later surface callbacks will build fresh runtimes rather than reuse these handles.
    runtimes.clear()
    val displays = panes.mapNotNull { it.pane?.displayId }.toSet()
    // Only the app list and query survive; restore fills panes only when the list is empty.
    _state.update { SplitUiState(apps = it.apps, query = it.query) }
    val priorExit = exiting
    // Each exit waits for the one before it, so two quick exits cannot dismantle in parallel.
    exiting = closingScope.launch {
      // Joins the previous job first, so its work finishes before the session is saved and the
      // apps are closed.
      priorExit?.join()
      if (session != null) runCatching { settings.setSplitSession(session) }
      // A failure here is only logged, so the surfaces are still cleared and the globals restored.
      runCatching { launcher.closeApps(apps, displays) }
          .onFailure { Log.w(TAG, "closing the split's apps: ${it.message}") }
      // Closing each pane releases its display on the mirror host.
      for (runtime in panes) {
        runtime.surface = null
        runtime.pane?.close()
      }
      launcher.restoreGlobals()
    }
  }

  private fun restore(session: SplitSession?, apps: List<CarApp?>) {
    val saved = session
    _state.update { current ->
      if (current.panes.isNotEmpty()) return@update current
      val arrangement = saved?.arrangement ?: PaneArrangement.TWO_COLUMNS
      // Example: a saved count of 9 becomes 6, and 0 becomes 1. Placements past the count are
      // dropped, and missing ones leave panes EMPTY.
      val count = (saved?.panes ?: arrangement.panes).coerceIn(1, MAX_PANES)
      val panes = (0 until count).map { index ->
        val app = apps.getOrNull(index)
        PaneSlot(
            paneId = current.nextPaneId(index),
            app = app,
            status = if (app != null) PaneStatus.STARTING else PaneStatus.EMPTY,
        )
      }
      // The arrangement's own grid fits only when the pane count matches it;
      // otherwise a rectangular grid of that count is used.
      val grid = if (count == arrangement.panes) arrangement.grid() else PaneGrid.rectangular(count)
      current.copy(
          arrangement = arrangement,
          grid = grid.withPaneIds(panes.map { it.paneId }),
          panes = panes,
          stashed = emptyList(),
          menuFor = null,
          // Chrome comes up over a restore.
          chromeVisible = true,
          chromeNonce = current.chromeNonce + 1,
      )
    }
  }

  /**
   * Resolves saved placements to current apps by their component, falling back
   * to the package alone.
   */
  private suspend fun appsFor(session: SplitSession): List<CarApp?> {
    val saved = session.apps
    // Nothing to place, so the app list is not awaited.
    if (saved.all { it == null }) return saved.map { null }
    // The app list loads on its own schedule; a restore that has apps to place
    // waits for it for a while.
    val all = withTimeoutOrNull(APPS_WAIT_MS) {
      installedApps.apps.filterNotNull().first()
    } ?: emptyList()
    return saved.map { placement ->
      if (placement == null) null
      else all.firstOrNull { it.packageName == placement.packageName && it.activityName == placement.activityName }
          ?: all.firstOrNull { it.packageName == placement.packageName }
    }
  }

  fun onQueryChange(query: String) = _state.update { it.copy(query = query) }

  fun show(arrangement: PaneArrangement) {
    _state.update { current ->
      val pool = current.panes + current.stashed
      // Panes are refilled in order from the current panes, then the stashed ones. Example: 2
      // panes plus 1 stashed shown as 4 reuses 3 and adds 1 new; shown as 1, it keeps the first
      // and stashes the other two.
      val panes = (0 until arrangement.panes).map { index ->
        pool.getOrNull(index) ?: PaneSlot(paneId = current.nextPaneId(index))
      }
      val kept = panes.map { it.paneId }.toSet()
      val stashed = pool.filter { it.paneId !in kept }
      // Anything pushed out here is parked rather than closed.
      stashed.forEach { park(it.paneId) }
      val grid = arrangement.grid()
      current.copy(
          arrangement = arrangement,
          grid = grid.withPaneIds(panes.map { it.paneId }),
          panes = panes,
          stashed = stashed,
          menuFor = null,
      )
    }
  }

  /** Append one more panel to the grid; no-op once [MAX_PANES] is reached. */
  fun addPane() {
    _state.update { current ->
      if (current.panes.size >= MAX_PANES) return@update current
      val added = current.panes + PaneSlot(paneId = current.nextPaneId(0))
      // Adding always switches to a rectangular grid; the arrangement field is left as it was.
      val grid = PaneGrid.rectangular(added.size)
      current.copy(
          grid = grid.withPaneIds(added.map { it.paneId }),
          panes = added,
          menuFor = null,
      )
    }
  }

  fun closePane(paneId: Int) {
    val snapshot = _state.value
    val slot = snapshot.panes.firstOrNull { it.paneId == paneId } ?: return
    if (snapshot.panes.size <= 1) return  // the last panel stays
    // The removed panel's neighbours take up its space.
    val grid = snapshot.grid.without(paneId) ?: return
    val panes = snapshot.panes.filter { it.paneId != paneId }
    pinPolicies.remove(paneId)
    // Removed before the teardown starts, so surface callbacks for this id no longer reach the
    // closing display.
    val runtime = runtimes.remove(paneId)
    _state.update {
      it.copy(grid = grid.withPaneIds(panes.map { slot -> slot.paneId }), panes = panes, menuFor = null)
    }
    // The real page dies first, the display after.
    val packageName = slot.app?.packageName
    val displayId = runtime?.pane?.displayId
    closingScope.launch {
      if (packageName != null && displayId != null) {
        // A failed close is only logged, so the surface and the pane are still released.
        runCatching { launcher.closeApps(listOf(packageName), setOf(displayId)) }
            .onFailure { Log.w(TAG, "closing pane $paneId's app: ${it.message}") }
      }
      runtime?.surface = null
      runtime?.pane?.close()
    }
  }

  /** Exchange two panels' places. */
  fun swap(first: Int, second: Int) = _state.update { current ->
    val moved = current.swapped(first, second) ?: return@update current
    moved.copy(menuFor = null, chromeNonce = current.chromeNonce + 1)
  }

  fun maximize(paneId: Int) {
    _state.update { current ->
      val keeper = current.panes.firstOrNull { it.paneId == paneId } ?: return@update current
      val others = current.panes.filter { it.paneId != paneId }
      val stashed = current.stashed + others
      stashed.forEach { park(it.paneId) }
      current.copy(
          arrangement = PaneArrangement.SINGLE,
          grid = PaneArrangement.SINGLE.grid().withPaneIds(listOf(keeper.paneId)),
          panes = listOf(keeper),
          stashed = stashed,
          menuFor = null,
      )
    }
  }

  /** Move a pane's app to its own top-level window; freed panel can be reused. */
  fun popOut(paneId: Int) {
    val slot = slot(paneId) ?: return
    val app = slot.app ?: return
    // Cleared before the task moves, so the pin loop stops targeting this pane.
    update(paneId) { it.copy(app = null, status = PaneStatus.EMPTY) }
    pinPolicies.remove(paneId)
    viewModelScope.launch {
      withContext(Dispatchers.IO) {
        // Pop the real task out first, then only release the pane. No task for the package on this
        // display leaves nothing to pop.
        launcher.taskOn(app.packageName, slot.displayId)?.let { launcher.popOut(it) }
      }
      // The display is released only after popOut returns; -1 marks the slot as having no display.
      release(paneId)
      update(paneId) { it.copy(displayId = -1) }
    }
  }

  /** The launcher has left the screen: darken the panes after a while. */
  fun onLauncherStopped() {
    darkJob?.cancel()
    // Each stop restarts the full wait.
    darkJob = viewModelScope.launch {
      delay(DARK_AFTER_MS)
      runtimes.values.forEach { it.pane?.darken() }
      Log.d(TAG, "panes darkened while the launcher is away")
    }
  }

  /** The launcher is up again: call off the pending darkening. */
  fun onLauncherStarted() {
    darkJob?.cancel()
    darkJob = null
  }

  /** The seam is being dragged: remember that the panels must not animate to catch up. */
  fun onSeamGrabbed() = _state.update { it.copy(dragging = true) }

  /** The line follows the finger and the two panels on either side give up space. */
  fun onSeamMoved(divider: PaneDivider, toPx: Int, width: Int, height: Int, dividerPx: Int) {
    _state.update {
      // Only the grid moves here; apps are resized through the surface callbacks and the throttle.
      it.copy(grid = it.grid.dragged(divider, toPx, width, height, dividerPx))
    }
  }

  /** Let go: ask the running apps to use the space just given to them. */
  fun onSeamReleased() {
    _state.update { it.copy(dragging = false) }
    // The throttle has been holding back sizes that arrived mid-drag; the
    // last one is the one that matters.
    runtimes.forEach { (paneId, runtime) ->
      runtime.throttle.flush()?.let { send(paneId, runtime, it) }
    }
  }

  fun onSurfaceChanged(paneId: Int, surface: Surface, width: Int, height: Int, screenDpi: Int) {
    val runtime = runtimes.getOrPut(paneId) { PaneRuntime() }
    val size = PaneSize(width, height)
    if (!size.usable) return
    val existing = runtime.pane
    if (existing == null) {
      // While creation is suspended, later surfaces are not stored or used; the pane is built on
      // the first surface only.
      if (!runtime.creating) {
        runtime.surface = surface
        create(paneId, runtime, surface, size, PaneDensity.forScreen(screenDpi))
      }
      return
    }
    // Identity check: the same Surface object coming back means only a size change, so no
    // reattach.
    if (runtime.surface !== surface) {
      // A pane's display survives its surface being destroyed, so it is
      // reattached when the new one arrives.
      runtime.surface = surface
      existing.setSurface(surface)
      runtime.throttle.reset()
    }
    // When offer holds a size back, flush still delivers any size the throttle had been holding.
    runtime.throttle.offer(size)?.let { send(paneId, runtime, it) } ?: runtime.throttle.flush()?.let {
      send(paneId, runtime, it)
    }
  }

  /** A surface goes away while the window is merely covered: park the pane rather than closing it. */
  fun onSurfaceDestroyed(paneId: Int, surface: Surface) {
    val runtime = runtimes[paneId]
    // A late destroy for an older surface, after a newer one has arrived, is ignored.
    if (runtime != null && runtime.surface === surface) {
      runtime.surface = null
      runtime.pane?.park()
    }
  }

  /**
   * Give a panel its app. It is started right away only when the panel's
   * display already exists.
   */
  fun open(paneId: Int, app: CarApp) {
    // With no display yet, create starts the app once the display exists.
    val runtime = runtimes[paneId]
    update(paneId) { it.copy(app = app, status = PaneStatus.STARTING) }
    _state.update { it.copy(menuFor = null) }
    runtime?.pane?.let { start(paneId, app, it.displayId) }
  }

  /** Forward a touch to the panel's display. */
  fun onTouch(
      paneId: Int,
      action: Int,
      ids: IntArray,
      xs: FloatArray,
      ys: FloatArray,
      downTime: Long,
      eventTime: Long,
  ) {
    val slot = slot(paneId)?.takeIf { it.live } ?: return
    val target = slot.displayId
    // The injector may still be loading or may have died; both fall back to the shell.
    val live = injector?.takeIf { it.isAlive }
    if (live != null) {
      live.injectPointers(target, action, ids, xs, ys, downTime, eventTime)
    } else {
      // No live injector: replay taps over the shell rather than doing nothing.
      replayOverShell(target, action, xs, ys)
    }
  }

  fun showChrome(visible: Boolean) =
      _state.update { it.copy(menuFor = null, chromeVisible = visible, chromeNonce = it.chromeNonce + 1) }

  /** Something on the chrome was touched: put off its hiding. */
  fun keepChromeAwake() = _state.update { it.copy(chromeNonce = it.chromeNonce + 1) }

  fun openMenu(paneId: Int?) = _state.update { it.copy(menuFor = paneId) }

  private fun create(paneId: Int, runtime: PaneRuntime, surface: Surface, size: PaneSize, dpi: Int) {
    runtime.creating = true
    viewModelScope.launch {
      val pane = withContext(Dispatchers.IO) {
        mirrorHost.createPane(surface, size.width, size.height, dpi)
      }
      // Cleared before the null check, so a failed create doesn't stay marked as creating and the
      // next surface change tries again.
      runtime.creating = false
      if (pane == null) {
        Log.w(TAG, "no pane display for pane $paneId")
        update(paneId) { it.copy(status = PaneStatus.UNAVAILABLE) }
        _state.update { it.copy(hostAvailable = false) }
        return@launch
      }
      // The pane was dropped while its display was being built, so the display is released.
      if (runtimes[paneId] !== runtime) {
        closingScope.launch { pane.close() }
        return@launch
      }
      runtime.pane = pane
      runtime.dpi = dpi
      // The throttle starts over from this pane's size.
      runtime.throttle.reset()
      runtime.throttle.offer(size)
      _state.update { it.copy(hostAvailable = true) }
      update(paneId) { it.copy(displayId = pane.displayId, source = size) }
      // An app assigned while the display was being built is started once its id is stored.
      slot(paneId)?.app?.let { start(paneId, it, pane.displayId) }
    }
  }

  private fun start(paneId: Int, app: CarApp, displayId: Int) {
    val runtime = runtimes[paneId] ?: return
    // open and create can both reach this for the same pane; the flag keeps the app from launching
    // twice.
    if (runtime.starting) return
    runtime.starting = true
    update(paneId) { it.copy(status = PaneStatus.STARTING) }
    viewModelScope.launch {
      val outcome = withContext(Dispatchers.IO) {
        // Whether another pane already shows the same package
        val sameTwice = _state.value.panes.any { it.paneId != paneId && it.app?.packageName == app.packageName }
        // A slot with no source size is placed at 0 by 0.
        val size = slot(paneId)?.source ?: PaneSize(0, 0)
        launcher.place(app, displayId, size.width, size.height, sameTwice)
      }
      // Cleared whether placement failed or succeeded.
      runtime.starting = false
      // An app assigned while this one was being placed is launched in its stead.
      val latest = slot(paneId)?.app
      if (latest != null && latest != app) {
        start(paneId, latest, displayId)
        return@launch
      }
      val refused = outcome == SplitLauncher.Placement.FAILED
      if (refused) Log.w(TAG, "launching ${app.packageName} into pane $paneId failed")
      update(paneId) { it.copy(status = if (refused) PaneStatus.REFUSED else PaneStatus.LIVE) }
      // Pinning is ensured only for a live pane, never for a refused one.
      if (!refused) ensurePinning()
    }
  }

  /**
   * Tell every panel's app whose tasklist it belongs on. Keyed on the panes
   * rather than the apps: two panels can run the same package.
   */
  private fun ensurePinning() {
    if (pinJob?.isActive == true) return
    // One loop at most. The provider rereads the state on each call, so later pane changes reach
    // it without a restart.
    pinJob = viewModelScope.launch(Dispatchers.IO) {
      launcher.pin(
          targets = { _state.value.pinTargets() },
          policies = pinPolicies,
          onRefused = { target ->
            pinPolicies.remove(target.paneId)
            update(target.paneId) { it.copy(status = PaneStatus.REFUSED) }
          },
      )
    }
  }

  private fun send(paneId: Int, runtime: PaneRuntime, size: PaneSize) {
    // Resized at the density the display was created with; the recorded source size feeds pinning
    // and popOut.
    runtime.pane?.resize(size.width, size.height, runtime.dpi)
    update(paneId) { it.copy(source = size) }
  }

  private fun park(paneId: Int) {
    val runtime = runtimes[paneId] ?: return
    // The runtime stays, so the display keeps running and reattaches to the next surface.
    runtime.surface = null
    runtime.pane?.park()
  }

  private fun release(paneId: Int) {
    pinPolicies.remove(paneId)
    // With the runtime gone, the next surface for this id creates a new display.
    val runtime = runtimes.remove(paneId) ?: return
    runtime.surface = null
    runtime.pane?.close()
  }

  /**
   * Over the shell only a single tap is replayed, at the first pointer's
   * position, when the pointer lifts.
   */
  private fun replayOverShell(displayId: Int, action: Int, xs: FloatArray, ys: FloatArray) {
    // Masking with 0xff drops the pointer index, and a secondary pointer's lift
    // (ACTION_POINTER_UP) does not match, so only the final lift taps. Coordinates are truncated
    // to whole pixels.
    if (action and 0xff != android.view.MotionEvent.ACTION_UP) return
    val x = xs.firstOrNull()?.toInt() ?: return
    val y = ys.firstOrNull()?.toInt() ?: return
    viewModelScope.launch(Dispatchers.IO) { privilege.injectTap(displayId, x, y) }
  }

  private fun slot(paneId: Int) = _state.value.panes.firstOrNull { it.paneId == paneId }

  private fun update(paneId: Int, change: (PaneSlot) -> PaneSlot) = _state.update { current ->
    current.copy(panes = current.panes.map { if (it.paneId == paneId) change(it) else it })
  }

  override fun onCleared() {
    runtimes.values.forEach { it.pane?.close() }
    runtimes.clear()
    // viewModelScope is already being cancelled here, so a scope of its own.
    CoroutineScope(Dispatchers.IO).launch { launcher.restoreGlobals() }
  }

  private class PaneRuntime {
    var pane: MirrorHostClient.Pane? = null
    var surface: Surface? = null
    val throttle = ResizeThrottle()
    var creating = false
    var starting = false
    var dpi = 240
  }

  companion object {
    private const val TAG = "SplitViewModel"

    /** Most panels a grid may hold. */
    const val MAX_PANES = 6

    /**
     * How long to wait for the app list before restoring blind. The list loads
     * asynchronously, and a restore that allows no time for that would find
     * nothing.
     */
    const val APPS_WAIT_MS = 5000L

    /** How long the launcher must be away before the panes are darkened. */
    const val DARK_AFTER_MS = 30000L

    val Factory = viewModelFactory {
      initializer {
        // Throws if the application is not an AppLauncherApplication.
        val container = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as
                AppLauncherApplication)
            .container
        SplitViewModel(
            privilege = container.privilege as PrivilegedShell,
            mirrorHost = container.mirrorHostClient,
            launcher = container.splitLauncher,
            installedApps = container.installedAppsRepository,
            settings = container.settingsRepository,
        )
      }
    }
  }

}
