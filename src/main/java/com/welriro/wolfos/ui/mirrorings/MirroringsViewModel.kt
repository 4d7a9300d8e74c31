/*
 * Mirrors one selected car display into the app and sends touches on the mirror back to a target
 * display. open and selectDisplay stop any running mirror and call startMirroring. The screencap
 * engine polls frames straight away. Surface engines only mark mirroring and wait for
 * onSurfaceChanged, which records the surface under surfaceLock and attaches on an IO coroutine;
 * an attach whose generation has been overtaken is dropped. Touch frames go through an unlimited
 * channel to one coroutine, which routes each gesture, streams or shell-replays it, feeds the
 * swipe detector and restarts the freeze countdown. stopMirroring is the shared teardown for jobs,
 * surface, cluster polling and flags.
 */
package com.welriro.wolfos.ui.mirrorings

import android.graphics.BitmapFactory
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.CarStatus
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.data.ambient.DriverClusterController
import com.welriro.wolfos.data.ambient.PassengerAmbientController
import com.welriro.wolfos.data.cardata.CarStatusRepository
import com.welriro.wolfos.data.displays.DisplayRepository
import com.welriro.wolfos.data.gesture.MirrorSwipeDetector
import com.welriro.wolfos.data.gesture.ScreenSwipeController
import com.welriro.wolfos.data.launcher.LauncherMemory
import com.welriro.wolfos.data.launcher.ScreenCleaner
import com.welriro.wolfos.data.launcher.TaskQuery
import com.welriro.wolfos.data.mirror.MirrorHostClient
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.ui.util.UiMessage
import com.welriro.wolfos.ui.util.toUiMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds

/**
 * Backs the Mirrorings screen: mirrors one of the car's displays into the app
 * and forwards touches on the mirror back to that display.
 *
 * Displays that [MirrorHold] holds start held, and go back to held two seconds
 * after mirroring starts or after the last finger lifts; a tap on the held
 * mirror wakes it again. A gesture in progress pins the screen awake.
 *
 * While the driver cluster is mirrored, [watchClusterApp] keeps track of which
 * package is visible there and on which screen, so touches reach the screen
 * the cluster app actually runs on.
 */
class MirroringsViewModel(
    private val displayRepository: DisplayRepository,
    private val adb: PrivilegedShell,
    private val mirrorHost: MirrorHostClient,
    private val passengerAmbient: PassengerAmbientController,
    private val screenSwipe: ScreenSwipeController,
    private val screenCleaner: ScreenCleaner,
    private val tasks: TaskQuery,
    private val carStatusRepository: CarStatusRepository,
    private val launcherMemory: LauncherMemory,
    private val cluster: DriverClusterController,
) : ViewModel() {

    /**
     * Started eagerly, so displays.value already holds the latest list when canShow, showDisplay,
     * open and onDisplaysChanged read it synchronously, even before any UI collects it.
     */
    val displays: StateFlow<List<CarDisplay>> =
        displayRepository.observeDisplays()
            // You can't mirror the screen you are on, so the default display is left out.
            .map { list -> list.filter { it.isDefault.not() } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Survives close(), so the next open() can return to the same display. Only onDisplaysChanged
     * clears it, and only when no displays are left.
     */
    private val _selectedDisplay = MutableStateFlow<CarDisplay?>(null)
    val selectedDisplay = _selectedDisplay.asStateFlow()

    /**
     * On the surface engines this turns true in startMirroring, before any surface is attached.
     * onSurfaceChanged and handleTouch both gate on it.
     */
    private val _isMirroring = MutableStateFlow(false)
    val isMirroring = _isMirroring.asStateFlow()

    /**
     * RUNNING drives carStatusRepository.standAside through the init collector. stopMirroring
     * resets only RUNNING to IDLE, so HELD, NEEDS_PRIVILEGE and CANNOT_CAPTURE outlive a teardown.
     */
    private val _status = MutableStateFlow(MirrorStatus.IDLE)
    val status = _status.asStateFlow()

    /** True while a Clear Screen request is in flight. */
    private val _clearing = MutableStateFlow(false)
    /**
     * clearScreen reads this before starting, so a second tap while a clear is running does
     * nothing.
     */
    val clearing = _clearing.asStateFlow()

    /** One-shot outcomes — a SharedFlow, so nothing replays. */
    private val _messages = MutableSharedFlow<UiMessage>(extraBufferCapacity = 4)
    /**
     * tryEmit never suspends. With no collector the message is simply lost. A slow collector gets
     * up to four queued messages; past that, tryEmit returns false and the message is dropped.
     */
    val messages = _messages.asSharedFlow()

    /** Latest screencap frame on the SCREENCAP engine. */
    private val _frame = MutableStateFlow<ImageBitmap?>(null)
    /**
     * Written only by the screencap loop. It is nulled on stopMirroring and when the loop gives
     * up.
     */
    val frame = _frame.asStateFlow()

    /** Package with a task visible on the cluster screen, `null` off the cluster. */
    private val _clusterApp = MutableStateFlow<String?>(null)
    /**
     * Written by readClusterApp on every poll and on every gesture start; stopMirroring resets it
     * to null.
     */
    val clusterApp = _clusterApp.asStateFlow()

    /** The car status shown on the cluster card while the cluster app is mirrored. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val clusterStatus: StateFlow<CarStatus?> =
        combine(
            _selectedDisplay,
            _isMirroring,
            _clusterApp,
        ) { display, mirroring, app ->
            mirroring && display?.kind == DisplayKind.DRIVER_CLUSTER && app != null
        }
            .distinctUntilChanged()
            .flatMapLatest { showing -> if (showing) carStatusRepository.observeStatus() else flowOf(null) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /**
     * onTouch is the only sender and the init coroutine the only receiver. So gesture, heldTap and
     * swipeDetector are read and written from that one coroutine.
     */
    private val touches = Channel<MirrorTouch>(Channel.UNLIMITED)

    /** The engine every attach decision branches on — one constant. */
    internal val engine: MirrorEngine = ACTIVE_MIRROR_ENGINE

    /**
     * Guards the attached surface, its size, the live projection or H.264
     * session and [surfaceGeneration].
     */
    private val surfaceLock = Any()

    /** Displays the screen swipe moved to. */
    val sweptTo: SharedFlow<CarDisplay> = screenSwipe.moves

    /** The Surface attach bound projection/session to; null between attaches. */
    private var attachedSurface: Surface? = null

    /** Bumped by every detach, so attaches still in flight can tell they lost. */
    private var surfaceGeneration = 0
    /**
     * Together with attachedSurface, these let onSurfaceChanged skip a rebind when the same
     * surface reports the same size again.
     */
    private var attachedWidth = 0
    private var attachedHeight = 0

    /** The live projection, if the PROJECTION engine is rendering. */
    private var projection: MirrorHostClient.Projection? = null

    /** Projection was refused; fall through to H.264 until the next [open]. */
    @Volatile private var projectionUnavailable = false

    /**
     * Set only by the attach that wins the generation check, and stopped and nulled in
     * stopRenderingLocked, both under surfaceLock.
     */
    private var h264Session: H264MirrorSession? = null
    /**
     * The screencap polling loop; stopMirroring cancels it.
     */
    private var captureJob: Job? = null

    /** Polls the cluster's visible app while the cluster is mirrored. */
    private var clusterAppJob: Job? = null

    /** The screen the cluster app was last found on. */
    @Volatile private var clusterAppOn: Int? = null

    /** The drive-mode freeze — see the class doc. */
    private var freezeJob: Job? = null

    /** A finger is down — a gesture pins the freeze countdown (see the class doc). */
    @Volatile private var fingerDown = false

    /** The gesture in progress while mirroring. */
    private var gesture: Gesture? = null

    /** Down frame of a possible wake tap while held. */
    private var heldTap: MirrorTouch? = null

    /** Swipe detection for the gesture in progress. */
    private var swipeDetector: MirrorSwipeDetector? = null

    /** Streaming touch injector, prepared off the touch coroutine. */
    @Volatile private var touchInjector: MirrorHostClient.TouchInjector? = null
    /**
     * Lets prepareTouchInjector skip launching a second acquisition while one is still running.
     */
    private var touchInjectorJob: Job? = null

    /** No host can inject touches; gestures are replayed over the shell. */
    @Volatile private var touchStreamingUnavailable = false

    /** A gesture in progress and the display it goes to. */
    private class Gesture(
        val displayId: Int,
        val down: MirrorTouch,
        val injector: MirrorHostClient.TouchInjector?,
        val wakeOnly: Boolean,
    )

    /**
     * Both coroutines live in viewModelScope, so they run from construction until the ViewModel is
     * cleared.
     */
    init {
        // Touches are handled in order on one coroutine; the unlimited channel
        // never drops a frame.
        viewModelScope.launch(Dispatchers.IO) {
            // handleTouch suspends, so a frame waits until the previous one is fully handled. This
            // includes beginGesture's task-list read, so frames never overlap or reorder.
            for (touch in touches) handleTouch(touch)
        }
        // The car status repository stands aside while a mirror is running.
        viewModelScope.launch {
            // distinctUntilChanged calls standAside only on a transition. The first value is
            // false, because status starts IDLE.
            _status
                .map { it == MirrorStatus.RUNNING }
                .distinctUntilChanged()
                .collect { running ->
                    carStatusRepository.standAside(running)
                    // Launcher memory is released only when standing aside, never on false.
                    if (running) launcherMemory.release()
                }
        }
    }

    /**
     * Points the mirror at [display] and starts it. Stopping first detaches the
     * old surface.
     */
    fun selectDisplay(display: CarDisplay) {
        // Picking the display that is already mirroring does nothing, so a live surface is not
        // torn down. Picking it again while held or stopped still restarts it.
        if (_isMirroring.value && _selectedDisplay.value?.displayId == display.displayId) return
        stopMirroring()
        awake = false       // the old display's awake grant must not answer for this one
        _selectedDisplay.value = display
        // Clears a leftover HELD or CANNOT_CAPTURE from the previous display; startMirroring may
        // then set a new status.
        _status.value = MirrorStatus.IDLE
        startMirroring()
    }

    /** Whether a display with [displayId] is currently on offer. */
    fun canShow(displayId: Int): Boolean = displays.value.any { it.displayId == displayId }

    /**
     * Shows the live entry for [display] if it is still on offer: switches the
     * running mirror to it, or just selects it. Returns whether it was on offer.
     */
    fun showDisplay(display: CarDisplay): Boolean {
        // Uses the enumerated instance rather than the caller's copy, so current fields such as
        // size and physical id are used. When not mirroring, it only selects and does not start.
        val live = displays.value.firstOrNull { it.displayId == display.displayId } ?: return false
        if (_isMirroring.value) selectDisplay(live) else _selectedDisplay.value = live
        return true
    }

    /** Clears the selected display's apps and reports the outcome as a message. */
    fun clearScreen() {
        // Returns if nothing is selected.
        val display = _selectedDisplay.value ?: return
        if (_clearing.value) return
        _clearing.value = true
        viewModelScope.launch {
            // Runs in viewModelScope, so the clearing flag is reset and the message sent even when
            // the user has moved to another display meanwhile.
            val outcome = screenCleaner.clear(display)
            _clearing.value = false
            // The outcome goes out through tryEmit, so it may be lost as described on the messages
            // buffer.
            _messages.tryEmit(outcome.toUiMessage())
        }
    }

    /**
     * Starts mirroring the remembered display if it is still enumerated,
     * otherwise the first live display.
     */
    fun open() {
        // Each visit gives projection a fresh try.
        projectionUnavailable = false
        // Resets the projection fallback before choosing a target. For example, with the
        // remembered display 3 still listed, 3 is reopened. If 3 is gone, the first listed display
        // is used. If the list is empty, it returns with nothing changed.
        val live = displays.value
        val preferred = _selectedDisplay.value?.displayId
        val target = live.firstOrNull { preferred != null && it.displayId == preferred }
            ?: live.firstOrNull()
            ?: return
        selectDisplay(target)   // stop → select → start
    }

    /** Tears the session down when the Mirrorings screen is left. */
    fun close() {
        // Clearing awake means the next open of a held display lands on HELD again instead of
        // starting live.
        stopMirroring()
        awake = false
        // stopMirroring keeps non-RUNNING statuses, so this forces IDLE when the screen is left.
        _status.value = MirrorStatus.IDLE
    }

    /** Reconciles the open mirror with the current display list. */
    fun onDisplaysChanged() {
        // If the selected display is still listed, nothing changes, even when other displays came
        // or went.
        val current = _selectedDisplay.value
        // The screen the session is drawing is still enumerated — nothing to do.
        if (current != null && displays.value.any { it.displayId == current.displayId }) return

        // With no displays, it tears down and forgets the selection. open() alone would just
        // return and leave the old session running.
        if (displays.value.isEmpty()) {
            stopMirroring(); _selectedDisplay.value = null; return
        }
        // Our screen is gone: reattach to a screen that still exists.
        open()
    }

    /**
     * The checks run in order: a selection, a connected shell, not already mirroring, then the
     * hold gate. Only then does anything start.
     */
    private fun startMirroring() {
        val display = _selectedDisplay.value ?: return
        // Without a privileged shell nothing can be captured or injected, so nothing is started.
        if (!adb.isConnected) {
            _status.value = MirrorStatus.NEEDS_PRIVILEGE
            return
        }
        if (_isMirroring.value) return

        // A held display starts held until something wakes it.
        if (MirrorHold.holds(display) && !awake) {
            // wake() sets awake and calls this again to get past the gate.
            _status.value = MirrorStatus.HELD
            return
        }

        // The injector is acquired ahead of time, so the first gesture may already stream instead
        // of falling back to shell replay.
        prepareTouchInjector()
        // Cluster polling runs only for the driver cluster. beginGesture uses its result to route
        // touches.
        if (display.kind == DisplayKind.DRIVER_CLUSTER) watchClusterApp(display)

        when (engine) {
            MirrorEngine.SCREENCAP -> {
                // Null here means the display cannot be captured this way. The check comes before
                // the flags are set, so a failed start never shows as RUNNING.
                val shellCommand = captureCommand(display)
                if (shellCommand == null) {
                    _status.value = MirrorStatus.CANNOT_CAPTURE
                    return
                }
                _isMirroring.value = true
                _status.value = MirrorStatus.RUNNING
                startScreencapLoop(shellCommand)
                // Screencap is live at once, so the freeze countdown starts here. The surface
                // engines start it in onStarted after a successful attach.
                scheduleFreeze(display)
            }
            MirrorEngine.PROJECTION, MirrorEngine.H264 -> {
                // The surface attaches when it composes; [onSurfaceChanged]
                // then starts the live engine.
                _isMirroring.value = true
                // No freeze is scheduled yet: an attach may still fail or lose.
                _status.value = MirrorStatus.RUNNING
            }
        }
    }

    /** Polls which package is visible on the cluster while it is mirrored. */
    private fun watchClusterApp(display: CarDisplay) {
        // Cancelling first keeps a single poll loop, even across repeated starts.
        clusterAppJob?.cancel()
        // Runs on IO because readClusterApp lists tasks through the shell. The returned screen id
        // is not used here; only the fields it updates are.
        clusterAppJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                readClusterApp(display)
                delay(CLUSTER_APP_POLL_MS)
            }
        }
    }

    /**
     * Finds the package visible on the cluster controller's screen, else on
     * [display] itself, and returns the screen it was found on. Keeps the last
     * answer when the task list can't be read.
     */
    private fun readClusterApp(display: CarDisplay): Int? {
        // If the task list can't be read, the previous app and screen stay as they were, and the
        // last known screen is returned.
        val taskList = tasks.list() ?: return clusterAppOn

        val screenId = cluster.screenId()
        // screenId may be null; the controller's screen is then skipped.
        val onScreen = screenId?.let { TaskQuery.visiblePackageOn(taskList, it, ScreenCleaner.Companion::isProtected) }
        // For example, if the controller's screen 5 shows a user package, the result is that
        // package on 5. Otherwise the mirrored display's own id, say 2, is searched. If neither
        // shows a user package, both fields become null.
        val route = if (onScreen != null) {
            onScreen to screenId
        } else {
            val found = TaskQuery.visiblePackageOn(taskList, display.displayId, ScreenCleaner.Companion::isProtected)
            if (found != null) found to display.displayId else null
        }
        _clusterApp.value = route?.first
        clusterAppOn = route?.second
        return clusterAppOn
    }

    private fun startScreencapLoop(shellCommand: String) {
        captureJob = viewModelScope.launch(Dispatchers.IO) {
            // Counts failures in a row; any good frame resets it.
            var consecutiveBlanks = 0
            while (isActive) {
                val bytes = adb.execBytes(shellCommand)
                // Null output, empty output and bytes BitmapFactory cannot decode all count as a
                // blank.
                val bitmap = bytes?.takeIf { it.isNotEmpty() }
                    ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                if (bitmap != null) {
                    _frame.value = bitmap.asImageBitmap()
                    consecutiveBlanks = 0
                } else if (++consecutiveBlanks >= MAX_BLANK_FRAMES) {
                    // Give up rather than polling a display that never yields a frame.
                    _status.value = MirrorStatus.CANNOT_CAPTURE
                    // Ten blanks in a row end the loop. With the 33 ms pause, that is about a
                    // third of a second plus the capture time. Mirroring then shows as stopped,
                    // with CANNOT_CAPTURE.
                    _isMirroring.value = false
                    _frame.value = null
                    break
                }
                // The pause is fixed and comes after each capture, so the real frame rate is 30
                // fps minus the screencap time.
                delay(FRAME_INTERVAL_MS.milliseconds)
            }
        }
    }

    /**
     * Binds the presenter [surface] to the selected engine. A no-op for
     * engines that don't render to a surface, or while not mirroring. The
     * attach work runs off the calling thread.
     */
    fun onSurfaceChanged(surface: Surface, width: Int, height: Int) {
        // Returns for engines whose rendersToSurface is false, and when this callback arrives
        // after mirroring has stopped.
        if (!engine.rendersToSurface) return
        if (!_isMirroring.value) return
        val display = _selectedDisplay.value ?: return

        // Taken inside the lock right after the release bumps the generation. attach compares
        // against it later to learn whether a newer detach has overtaken it.
        val generation: Int
        synchronized(surfaceLock) {
            // Same surface with an H.264 session on it, or at the same size:
            // nothing to rebind.
            if (surface === attachedSurface &&
                (h264Session != null || (width == attachedWidth && height == attachedHeight))
            ) return
            // Tear down whatever was rendering to the old surface before
            // binding the new one.
            releaseSurfaceLocked()
            // The new surface is recorded before the attach finishes. A quick onSurfaceDestroyed
            // for it therefore still finds it and bumps the generation.
            attachedSurface = surface
            attachedWidth = width
            attachedHeight = height
            generation = surfaceGeneration
        }

        // The lock is not held during attach, so a detach can run meanwhile. That is why attach
        // re-checks the generation before keeping anything.
        viewModelScope.launch(Dispatchers.IO) { attach(generation, display, surface, width, height) }
    }

    /** Detaches when the attached surface is destroyed. */
    fun onSurfaceDestroyed(surface: Surface) {
        // A destroy for a surface that has already been replaced is ignored, so it can't tear down
        // the current one.
        synchronized(surfaceLock) {
            if (surface === attachedSurface) releaseSurfaceLocked()
        }
    }

    /**
     * Starts the engine against [surface]. If projection is refused, falls
     * back to an H.264 session. A start that lost to a newer surface is
     * dropped.
     */
    private suspend fun attach(
        generation: Int,
        display: CarDisplay,
        surface: Surface,
        width: Int,
        height: Int,
    ) {
        // Projection is tried first unless an earlier refusal since the last open marked it
        // unavailable.
        if (engine == MirrorEngine.PROJECTION && !projectionUnavailable) {
            // A null return means the host refused the projection.
            val granted = mirrorHost.startProjection(
                display.mirrorSourceId,
                surface,
                width,
                height,
            )

            if (granted != null) {
                // If a detach happened while the projection was starting, the grant is closed, so
                // nothing keeps drawing into a surface this ViewModel no longer owns.
                val won = synchronized(surfaceLock) {
                    (generation == surfaceGeneration).also { if (it) projection = granted }
                }
                if (won) onStarted() else granted.close()
                return
            }

            // A refusal on a surface that was replaced or is no longer valid is not taken as real.
            // projectionUnavailable stays false, and the next attach tries projection again.
            val lostSurface = synchronized(surfaceLock) { generation != surfaceGeneration }
            if (lostSurface || !surface.isValid) return
            Log.w(TAG, "projection unavailable; mirroring display ${display.displayId} over H.264")
            // Every later attach goes straight to H.264 until open() resets the flag.
            projectionUnavailable = true
        }

        // The callback turns the mirror off with CANNOT_CAPTURE.
        val session = H264MirrorSession(adb, display, surface) {
            _status.value = MirrorStatus.CANNOT_CAPTURE
            _isMirroring.value = false
        }
        // The session is built outside the lock but kept only if this attach still owns the
        // surface. A losing session is never started.
        val won = synchronized(surfaceLock) {
            (generation == surfaceGeneration).also { if (it) h264Session = session }
        }
        if (won) {
            session.start()
            onStarted()
        }
    }

    /** A mirror just came up — start the freeze countdown. */
    private fun onStarted() {
        // Uses whatever display is selected when the attach finishes.
        _selectedDisplay.value?.let { scheduleFreeze(it) }
    }

    // ── drive-mode freeze ───────────────────────────────────────────────
    // See the class doc.

    @Volatile private var awake = false

    /** (Re)starts the countdown after which a held display goes back to held. */
    private fun scheduleFreeze(display: CarDisplay) {
        // Displays MirrorHold does not hold never get a countdown, so they stay live until
        // stopped.
        if (!MirrorHold.holds(display)) return
        // Only the newest countdown survives. Each lift or start pushes the deadline out to two
        // seconds from now.
        freezeJob?.cancel()
        freezeJob = viewModelScope.launch(Dispatchers.Main) {
            delay(MirrorHold.AFTER_TOUCH_MS)
            // goOff runs on Main, the same thread as selectDisplay and close. Its fingerDown check
            // covers a finger that came down after the delay began.
            goOff()
        }
    }

    /** Stops the countdown without sleeping — a finger is down. */
    private fun cancelFreeze() {
        freezeJob?.cancel()
        freezeJob = null
    }

    private fun goOff() {
        // A countdown that fires after the mirror already stopped does nothing.
        if (!_isMirroring.value) return     // already off
        if (fingerDown) return              // pinned: a gesture is in flight
        // awake is cleared before stopping, so a later startMirroring lands on HELD until wake()
        // is called again.
        awake = false
        stopMirroring()
        // stopMirroring has just turned RUNNING into IDLE, so the status is set to HELD
        // afterwards.
        _status.value = MirrorStatus.HELD
    }

    /** Wakes a held screen — the wake-on-touch half. */
    fun wake() {
        // Wakes only a stopped mirror; a call while mirroring does nothing.
        if (_isMirroring.value) return
        awake = true
        _status.value = MirrorStatus.IDLE
        startMirroring()
    }

    /** Caller holds [surfaceLock]. */
    private fun releaseSurfaceLocked() {
        // Called both on surface change and on stop, so the old surface is never kept once
        // rendering stops.
        stopRenderingLocked()
        attachedSurface = null
    }

    /**
     * Tears down whatever is rendering, without forgetting the Surface.
     * Caller holds [surfaceLock].
     */
    private fun stopRenderingLocked() {
        // The bump comes first, so an attach still in flight loses its generation check even if it
        // finishes after this.
        surfaceGeneration++
        projection?.close()
        projection = null
        // Both engines are stopped and nulled, whichever of them was running.
        h264Session?.stop()
        h264Session = null
    }

    /**
     * Screencap command for a display — used only on the SCREENCAP engine. A
     * display that is neither the default one nor has a physical id can't be
     * captured.
     */
    private fun captureCommand(display: CarDisplay): String? = when {
        // The default display is captured without -d. Another display needs its physical id, for
        // example "screencap -d 4 -p" for physical id 4.
        display.isDefault -> "screencap -p"
        display.physicalId != null -> "screencap -d ${display.physicalId} -p"
        else -> null
    }

    /**
     * Queues a touch frame for handling on the touch coroutine. `trySend`
     * never blocks the UI thread, and the unlimited channel never drops.
     */
    fun onTouch(
        action: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        downTime: Long,
        eventTime: Long,
    ) {
        // trySend returns at once. With unlimited capacity it succeeds as long as the channel is
        // open.
        touches.trySend(MirrorTouch(action, ids, xs, ys, downTime, eventTime))
    }

    /**
     * Handles one touch frame. While held, only wake taps are watched for;
     * while mirroring, the gesture is forwarded to its display and pins the
     * freeze countdown until the finger lifts.
     */
    private suspend fun handleTouch(t: MirrorTouch) {
        // While not mirroring, leftover gesture state is dropped. Only a held mirror watches for a
        // wake tap; otherwise the swipe detector is dropped too.
        if (!_isMirroring.value) {
            gesture = null
            fingerDown = false
            if (_status.value == MirrorStatus.HELD) {
                handleHeldTouch(t)
            } else {
                swipeDetector = null
            }
            return
        }

        // The mask strips the pointer index bits, so a second finger's POINTER_DOWN or POINTER_UP
        // compares as such and not as a plain action.
        val action = t.action and MotionEvent.ACTION_MASK

        // A fresh gesture pins the screen awake until it lifts.
        if (action == MotionEvent.ACTION_DOWN) {
            // A finger going down sets fingerDown and cancels the countdown. Together these keep
            // goOff from stopping the mirror in the middle of a gesture.
            fingerDown = true
            cancelFreeze()
            judgeSwipe(action, t)
            // beginGesture already injects the down frame through the streaming injector, so it
            // returns here to avoid sending the down frame twice.
            gesture = beginGesture(t)
            return
        }
        // Every later frame, including UP and CANCEL, reaches the swipe detector before the
        // gesture is handled. UP and CANCEL then discard the detector.
        judgeSwipe(action, t)

        val finishing = action == MotionEvent.ACTION_UP ||
            action == MotionEvent.ACTION_CANCEL
        if (finishing) {
            // The countdown restarts from the lift. A lift at time t stops a held mirror at t plus
            // two seconds, unless another finger goes down first.
            fingerDown = false
            _selectedDisplay.value?.let { scheduleFreeze(it) }
        }

        // With no gesture (beginGesture returned null), the frame was still used for swipe
        // detection and the freeze, but goes nowhere.
        val active = gesture ?: return
        // Streaming forwards every frame. Without an injector, only the final UP is replayed over
        // the shell as one tap or swipe; a CANCEL is not replayed.
        if (!active.wakeOnly) {
            val out = active.injector
            if (out != null) {
                out.inject(active.displayId, t)
            } else if (action == MotionEvent.ACTION_UP) {
                replayOverShell(active, t)
            }
        }
        if (!finishing) return
        gesture = null
        if (active.wakeOnly) return
        // Only forwarded gestures are reported to the passenger ambient controller, once per
        // gesture at the end.
        passengerAmbient.noteRemoteTouch(active.displayId)
    }

    /** Watches for a wake tap while the mirror is held. */
    private fun handleHeldTouch(t: MirrorTouch) {
        val action = t.action and MotionEvent.ACTION_MASK
        // Screen swipes are still detected while the mirror is held.
        judgeSwipe(action, t)
        when (action) {
            MotionEvent.ACTION_DOWN -> heldTap = t
            // Movement past the slop makes it a swipe, not a wake tap.
            MotionEvent.ACTION_MOVE -> {
                // A move with no pending tap is ignored. A move past 48 px cancels the tap for the
                // rest of this touch.
                val down = heldTap ?: return
                if (!isTap(down, t)) heldTap = null
            }
            // A second finger means this is not a tap.
            MotionEvent.ACTION_POINTER_DOWN -> heldTap = null
            MotionEvent.ACTION_UP -> {
                // Cleared before checking, so one down can wake at most once.
                val down = heldTap
                heldTap = null
                if (down != null && isTap(down, t)) {
                    // wake runs on Main, the same thread as the UI-driven calls such as
                    // selectDisplay, not on the touch coroutine's IO thread.
                    viewModelScope.launch(Dispatchers.Main) { wake() }
                }
            }
            // A cancelled touch leaves no pending tap behind.
            MotionEvent.ACTION_CANCEL -> heldTap = null
        }
    }

    /** Whether [now] stayed within the held-tap slop of [down]. */
    private fun isTap(down: MirrorTouch, now: MirrorTouch): Boolean {
        // Only the first pointer is compared.
        val dx = now.x - down.x
        val dy = now.y - down.y
        // Squared lengths avoid a square root. For example, dx 30, dy 30 gives 1800, within 48² =
        // 2304, so it is a tap. dx 30, dy 40 gives 2500, so it is not.
        return dx * dx + dy * dy <= HELD_TAP_SLOP_PX * HELD_TAP_SLOP_PX
    }

    /**
     * Resolves where a gesture goes. A display mirroring its own content takes
     * its own touches; otherwise touches go to the screen the cluster app was
     * found on (the mirror source when that is the cluster itself). Returns
     * null when the touch can't be delivered.
     */
    private suspend fun beginGesture(down: MirrorTouch): Gesture? {
        // Returns null, so the gesture is dropped, if nothing is selected.
        val display = _selectedDisplay.value ?: return null
        val displayId: Int
        // A display whose mirror source is itself takes its own touches directly.
        if (display.mirrorSourceId == display.displayId) {
            displayId = display.displayId
        } else {
            // Reads the task list now, not the value cached by the poll, so the route matches what
            // is visible at the down. An unreadable list with no earlier answer drops the gesture.
            val appOn = readClusterApp(display) ?: return null
            // For example, display 2 with mirror source 0: an app found on 2 sends touches to 0.
            // An app found on the controller's screen 5 sends them to 5.
            displayId = if (appOn == display.displayId) display.mirrorSourceId else appOn
            Log.d(TAG, "cluster touch -> display $displayId (${_clusterApp.value})")
        }
        // Checked after routing, so the cluster's task list is still refreshed even when no shell
        // is connected.
        if (!adb.isConnected) return null

        // A touch that only wakes the passenger screen is not forwarded.
        if (passengerAmbient.wakeForRemoteTouch(displayId)) {
            // A wake-only gesture is still tracked, so its later frames are swallowed until it
            // lifts.
            return Gesture(displayId, down, injector = null, wakeOnly = true)
        }

        // Null while the injector is dead or not yet acquired; this gesture then uses shell replay
        // at UP.
        val injector = liveTouchInjector()
        val chosen = injector?.takeIf { it.inject(displayId, down) }
        // The injector is kept for this gesture only if it accepted the down frame. Otherwise the
        // gesture falls back to shell replay as a whole.
        return Gesture(displayId, down, injector = chosen, wakeOnly = false)
    }

    /** Feeds the screen swipe detector with every frame. */
    private fun judgeSwipe(action: Int, t: MirrorTouch) {
        // With no selection, frames are not judged and the current detector is left as it is.
        val display = _selectedDisplay.value ?: return

        if (action == MotionEvent.ACTION_DOWN) {
            // A new detector is built on each down, with a fifth of the display width (a 1920 px
            // wide display gives 384). Swiping disabled or width zero means no detector for this
            // gesture.
            swipeDetector = if (screenSwipe.enabled && display.widthPx > 0)
                MirrorSwipeDetector(
                    display.widthPx / 5,
                    screenSwipe.fingerCount,
                )
            else null
            return
        }
        // Ends detection with the gesture, so frames from different gestures never mix.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            swipeDetector = null
            return
        }

        val detector = swipeDetector ?: return

        // Any frame with at least the configured number of pointers is reported to the controller,
        // whether or not it completes a swipe.
        if (t.ids.size >= screenSwipe.fingerCount) screenSwipe.noteMirrorSweep()

        // A non-null result is a recognized swipe; it goes to the controller together with the
        // mirrored display's id.
        when (val swipe = detector.onFrame(t.ids, t.xs, t.ys)) {
            null -> Unit
            else -> {
                val id = display.displayId
                Log.d(TAG, "mirror sweep $swipe on display $id")
                screenSwipe.onMirrorSwipe(display.displayId, swipe)
            }
        }
    }

    /** Replays a finished gesture over the shell as a tap or a swipe. */
    private fun replayOverShell(gesture: Gesture, up: MirrorTouch) {
        // Compares only the first pointer's down and up positions; the path in between is lost.
        val down = gesture.down
        val dx = up.x - down.x
        val dy = up.y - down.y
        // With 16 px slop, dx 10 and dy 12 give 244, within 256, so it is a tap at the lift point.
        // Anything farther becomes a 120 ms swipe from the down point to the lift point.
        // Coordinates are rounded to whole pixels.
        if (dx * dx + dy * dy <= TAP_SLOP_PX * TAP_SLOP_PX) {
            adb.injectTap(gesture.displayId, up.x.roundToInt(), up.y.roundToInt())
        } else {
            adb.injectSwipe(
                gesture.displayId,
                down.x.roundToInt(), down.y.roundToInt(),
                up.x.roundToInt(), up.y.roundToInt(),
                SWIPE_DURATION_MS,
            )
        }
    }

    /**
     * Sends the whole frame with its original times to displayId. The Boolean tells whether the
     * injector accepted it.
     */
    private fun MirrorHostClient.TouchInjector.inject(displayId: Int, t: MirrorTouch): Boolean =
        injectPointers(
            displayId,
            t.action,
            t.ids,
            t.xs,
            t.ys,
            t.downTime,
            t.eventTime,
        )

    /**
     * Returns only a live injector. A dead one is forgotten and a new one is
     * prepared.
     */
    private fun liveTouchInjector(): MirrorHostClient.TouchInjector? {
        // A live injector is returned as it is.
        val current = touchInjector
        if (current != null && current.isAlive) return current

        // A dead injector is dropped, and this call returns null even though a new one is being
        // prepared. The current gesture therefore uses shell replay.
        touchInjector = null
        prepareTouchInjector()
        return null
    }

    /**
     * Acquires a touch injector in the background. Gestures arriving before it
     * is ready are replayed over the shell.
     */
    private fun prepareTouchInjector() {
        // After one failed acquisition, no further attempts are made: nothing in this class sets
        // the flag back to false.
        if (touchStreamingUnavailable) return
        val active = touchInjectorJob
        // Skips starting a second acquisition while one is running, or when a live injector
        // already exists.
        if (active?.isActive == true) return
        if (touchInjector?.isAlive == true) return

        touchInjectorJob = viewModelScope.launch(Dispatchers.IO) {
            val acquired = mirrorHost.touchInjector()
            if (acquired == null) {
                Log.w(TAG, "no mirror host can inject touches; replaying gestures over the shell")
                touchStreamingUnavailable = true
            }
            // A null result stores null, so liveTouchInjector keeps falling back to shell replay.
            touchInjector = acquired
        }
    }

    private fun stopMirroring() {
        // The countdown is cancelled first, so goOff can't fire during the teardown.
        cancelFreeze()
        fingerDown = false
        captureJob?.cancel()
        captureJob = null
        // Cluster polling stops and its app and screen are forgotten, so a new display does not
        // inherit the cluster's route.
        clusterAppJob?.cancel()
        clusterAppJob = null
        _clusterApp.value = null
        clusterAppOn = null
        // The injector is only forgotten here; the next startMirroring prepares one again.
        touchInjector = null
        // Releasing under the lock bumps the generation, so an attach still in flight for the old
        // display will not keep its projection or session.
        synchronized(surfaceLock) { releaseSurfaceLocked() }
        // Runs after everything is torn down, so code that checks isMirroring does not see the
        // mirror as stopped while the old surface is still attached.
        _isMirroring.value = false
        _frame.value = null

        // Only a running mirror falls back to idle; other statuses stay.
        if (_status.value == MirrorStatus.RUNNING) {
            _status.value = MirrorStatus.IDLE
        }
    }

    /**
     * The status collector that normally calls standAside lives in viewModelScope, which is
     * cancelled when the ViewModel is cleared, so the release is called directly.
     */
    override fun onCleared() {
        super.onCleared()
        stopMirroring()
        carStatusRepository.standAside(false)
    }

    companion object {
        private const val TAG = "MirroringsViewModel"
        private const val TAP_SLOP_PX = 16f       // a replayed gesture within this distance is a tap
        private const val HELD_TAP_SLOP_PX = 48f  // a wake tap on a held mirror may move this far
        private const val SWIPE_DURATION_MS = 120 // duration of a replayed swipe

        // Roughly 30 fps of screencap.
        private const val FRAME_INTERVAL_MS = 33L

        // After this many consecutive blank frames the mirror settles to
        // "can't capture" instead of polling a dead display forever.
        private const val MAX_BLANK_FRAMES = 10

        // How long [clusterStatus] stays subscribed upstream after its last
        // collector leaves.
        private const val STOP_TIMEOUT_MS = 5_000L

        // How often the cluster's tasks are re-listed while it is mirrored.
        private const val CLUSTER_APP_POLL_MS = 1_500L

        /**
         * Builds the ViewModel from the application's container. The application must be an
         * AppLauncherApplication, or the cast throws.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val app = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                        as AppLauncherApplication)
                val container = app.container
                // The container's privilege object is cast to PrivilegedShell; the cast throws if
                // it is anything else.
                MirroringsViewModel(
                    displayRepository = container.displayRepository,
                    adb = container.privilege as PrivilegedShell,
                    mirrorHost = container.mirrorHostClient,
                    passengerAmbient = container.passengerAmbientController,
                    screenSwipe = container.screenSwipeController,
                    screenCleaner = container.screenCleaner,
                    tasks = container.taskQuery,
                    carStatusRepository = container.carStatusRepository,
                    launcherMemory = LauncherMemory(app),
                    cluster = container.driverClusterController,
                )
            }
        }
    }

    /** One touch frame: every pointer currently down. */
    private class MirrorTouch(
        val action: Int,
        val ids: IntArray,
        val xs: FloatArray,
        val ys: FloatArray,
        val downTime: Long,
        val eventTime: Long,
    ) {
        /**
         * The first pointer of the frame. Tap slop, wake taps and shell replay all measure only
         * this pointer.
         */
        val x: Float get() = xs[0]
        val y: Float get() = ys[0]
    }
}
