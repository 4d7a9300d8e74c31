package com.welriro.wolfos.data.displays

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.shareIn

/**
 * Discovers the car's displays and reports when they are added, removed or changed.
 */
class DisplayRepository(
    context: Context,
    private val adb: PrivilegedShell,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

    /**
     * displayId → user owning its tasks, parsed from `dumpsys window displays` and cached by
     * [displayUsers].
     */
    @Volatile private var users: Map<Int, Int> = emptyMap()

    /** True until display ownership first resolves, and again whenever it is invalidated. */
    private val usersStale = AtomicBoolean(true)

    /**
     * With no collector, tryEmit drops the kick. usersStale stays set, so the next rebuild still
     * re-reads ownership.
     */
    private val kicks = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * The one live display listener. Each burst of display events triggers one rebuild after
     * [SETTLE_MS], and the latest snapshot is replayed to every subscriber.
     */
    private val shared: Flow<List<CarDisplay>> = callbackFlow {
        // Conflation folds any number of events that arrive during one rebuild into a single
        // further rebuild.
        val changes = Channel<Unit>(Channel.CONFLATED)
        // The first subscriber gets a snapshot without waiting for a display event.
        changes.trySend(Unit)
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = note(DisplayEvent.ADDED)
            override fun onDisplayRemoved(displayId: Int) = note(DisplayEvent.REMOVED)
            override fun onDisplayChanged(displayId: Int) = note(DisplayEvent.CHANGED)

            private fun note(event: DisplayEvent) {
                // This runs on the main looper and only sets a flag and queues a signal. The
                // dumpsys call is left to the rebuild on IO.
                if (shouldRefreshUsers(event, users)) usersStale.set(true)
                changes.trySend(Unit)
            }
        }
        // Callbacks arrive on the main thread, whatever thread collects the flow.
        displayManager.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // An explicit refresh must rebuild even when no display event is coming to ask for one.
        launch { kicks.collect { changes.trySend(Unit) } }
        launch {
            for (ignored in changes) {
                // An event that arrives during this delay already has its signal queued, so it
                // still gets a rebuild after this one.
                delay(SETTLE_MS)
                send(currentDisplays())
            }
        }
        awaitClose { displayManager.unregisterDisplayListener(listener) }
    }.flowOn(Dispatchers.IO).shareIn(
        scope,
        // Stop listening once nothing has subscribed for SHARE_LINGER_MS.
        started = SharingStarted.WhileSubscribed(SHARE_LINGER_MS),
        replay = 1,
    )

    /** Snapshot of the displays that are currently present, default display first, then by id. */
    fun currentDisplays(): List<CarDisplay> {
        val presentations = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map { it.displayId }
            .toSet()
        // Non-fission displays are kept once per mode and name.
        val seenModes = mutableSetOf<String>()
        val users = displayUsers()
        val displays = displayManager.displays
        // Fission rows are grouped by their physical mode; each group belongs to one panel.
        val fission = displays.filter {
            it.isValid && FISSION_PATTERN.containsMatchIn((it.name ?: "").lowercase())
        }
        // Rows with no mode all share the key "nullxnull" and are treated as one panel.
        val panels = fission.groupBy { "${it.mode?.physicalWidth}x${it.mode?.physicalHeight}" }
        // Of each group, only the row with the highest id is listed.
        val fissionPrimaryIds = panels.values.mapNotNull { it.maxByOrNull { d -> d.displayId } }
            .map { it.displayId }
            .toSet()
        // The key is the panel's highest id and the value is its lowest unshared id. When every
        // row is shared, no entry is made and mirrorOf falls back to the display's own id.
        val fissionMirrors = panels.values.mapNotNull { fissionMirrorSource(it) }.toMap()
        val fissionCells = panels.values
            .mapNotNull { rows ->
                val primaryId = rows.maxByOrNull { it.displayId }?.displayId ?: return@mapNotNull null
                // Cells list every row id of the panel in ascending order, including the listed
                // row itself.
                primaryId to rows.map { it.displayId }.sorted()
            }
            .toMap()
        return displays.asSequence()
            .filter { it.isValid }
            .sortedBy { it.displayId }
            .filter { display ->
                if (!isUsableDisplay(display, presentations)) return@filter false
                val name = (display.name ?: "").lowercase()
                if (FISSION_PATTERN.containsMatchIn(name)) {
                    // Fission rows skip the mode-and-name dedupe. Only the panel's highest id
                    // survives.
                    display.displayId in fissionPrimaryIds
                } else {
                    // add returns false for a repeat. Because rows are sorted by id, the lowest id
                    // of each mode-and-name pair is kept.
                    seenModes.add(
                        "${display.mode?.physicalWidth}x${display.mode?.physicalHeight}|${display.name}",
                    )
                }
            }
            .map {
                toCarDisplay(it, presentations, users, fissionMirrors[it.displayId], fissionCells[it.displayId])
            }
            .sortedWith(compareByDescending<CarDisplay> { it.isDefault }.thenBy { it.displayId })
            .toList()
            // If a headless "Cluster Screen" exists, attach it to the driver-cluster entry.
            .withClusterScreen(displays)
    }

    /**
     * Adds the valid cluster screen display, if any, to the cells of the first driver-cluster entry
     * and records its id there.
     */
    private fun List<CarDisplay>.withClusterScreen(displays: Array<Display>): List<CarDisplay> {
        val screen = displays.firstOrNull { it.isValid && AppMadeDisplays.isClusterScreen(it.name) }
            ?: return this
        val id = screen.displayId
        val cluster = firstOrNull { it.kind == DisplayKind.DRIVER_CLUSTER } ?: return this
        // Identity comparison changes only the first cluster entry, even if another entry is equal
        // to it. distinct prevents a duplicate when the screen's id is already a cell.
        return map { display ->
            if (display === cluster) display.copy(cells = (display.cells + id).distinct(), screenId = id)
            else display
        }
    }

    private fun isUsableDisplay(display: Display, presentations: Set<Int>): Boolean {
        // The default display is always usable.
        if (display.displayId == 0) return true
        val mode = display.mode ?: return false
        if (mode.physicalWidth <= 0 || mode.physicalHeight <= 0) return false
        if ((display.flags and Display.FLAG_PRIVATE) != 0) return false
        // Displays this app created itself are not targets.
        if (AppMadeDisplays.isAppMade(display.name)) return false
        val name = (display.name ?: "").lowercase()
        // Fission rows are accepted before the clone check, so a fission row with "shared_" in its
        // name still passes this filter.
        if (FISSION_PATTERN.containsMatchIn(name)) return true
        // Projection, shared and mirroring-preview copies are not usable screens.
        return CLONE_PATTERNS.none { it in name }
    }

    /** Whether the display's name carries one of the [REAL_SCREEN_KEYWORDS]. */
    private fun isRealVirtualScreen(display: Display): Boolean =
        (display.name ?: "").lowercase().let { name -> REAL_SCREEN_KEYWORDS.any { it in name } }

    fun observeDisplays(): Flow<List<CarDisplay>> = shared

    /** Refetch on the next tick; for when our own state changed but no display event will say so. */
    fun invalidateUsers() {
        usersStale.set(true)
        kicks.tryEmit(Unit)
    }

    /**
     * Cached display owners, re-resolved only when [usersStale] is set or nothing is cached yet.
     */
    private fun displayUsers(): Map<Int, Int> {
        // An empty cache always re-resolves, so a device that reports no owners runs dumpsys on
        // every rebuild.
        // Stale is cleared before the read, so an event during it marks ownership stale again, and
        // a failed read sets it again so it is retried on the next rebuild.
        if (!usersStale.getAndSet(false) && users.isNotEmpty()) return users
        val resolved = resolveDisplayUsers()
        // Failing to read `dumpsys` must not erase the last good answer.
        if (resolved.isEmpty()) {
            usersStale.set(true)
            return users
        }
        users = resolved
        return resolved
    }

    /**
     * For one group of same-mode fission rows, returns `(highest id, lowest id among the rows whose
     * name is not marked [SHARED_CELL_HINT])`, or `null` when there is no such row.
     */
    private fun fissionMirrorSource(rows: List<Display>): Pair<Int, Int>? {
        val panel = rows.maxByOrNull { it.displayId } ?: return null
        val unshared = rows.filter { SHARED_CELL_HINT !in (it.name ?: "").lowercase() }
        val source = unshared.minByOrNull { it.displayId } ?: return null
        return panel.displayId to source.displayId
    }

    private fun toCarDisplay(
        display: Display,
        presentations: Set<Int>,
        users: Map<Int, Int>,
        mirrorOf: Int?,
        stackCells: List<Int>?,
    ): CarDisplay {
        val isDefault = display.displayId == 0
        val mode = display.mode
        return CarDisplay(
            displayId = display.displayId,
            kind = classify(display, isDefault),
            rawName = display.name ?: "Display ${display.displayId}",
            widthPx = mode?.physicalWidth ?: 0,
            heightPx = mode?.physicalHeight ?: 0,
            isDefault = isDefault,
            isPresentationCapable = isDefault || display.displayId in presentations,
            physicalId = parsePhysicalId(uniqueIdCompat(display)),
            isVirtual = isVirtualDisplay(display),
            userId = users[display.displayId],
            mirrorSourceId = mirrorOf ?: display.displayId,
            cells = stackCells ?: listOf(display.displayId),
        )
    }

    /** Reads display ownership from `dumpsys window displays`; empty when that fails. */
    private fun resolveDisplayUsers(): Map<Int, Int> =
        adb.exec("dumpsys window displays")?.output?.let { parseDisplayUsers(it) } ?: emptyMap()

    /** `getUniqueId` is read by reflection; null when it is unavailable. */
    private fun uniqueIdCompat(display: Display): String? = try {
        // A method that returns something other than a String also yields null.
        Display::class.java.getMethod("getUniqueId").invoke(display) as? String
    } catch (_: Throwable) {
        null
    }

    /** `local:4619827551948195884` → 4619827551948195884; null for any other form. */
    private fun parsePhysicalId(uniqueId: String?): Long? {
        val value = uniqueId?.removePrefix("local:") ?: return null
        // removePrefix returns the same string when the prefix is absent, so equality means there
        // was no "local:". A non-numeric or overflowing tail gives null.
        if (value == uniqueId) return null // no `local:` prefix
        return value.toLongOrNull()
    }

    /** The `DisplayManager.DisplayListener` callback that reported a change. */
    enum class DisplayEvent { ADDED, REMOVED, CHANGED }

    // 5 is Display.TYPE_VIRTUAL, read through reflection.
    private fun isVirtualDisplay(display: Display): Boolean = try {
        (Display::class.java.getMethod("getType").invoke(display) as Int) == 5
    } catch (_: Throwable) {
        false
    }

    private fun classify(display: Display, isDefault: Boolean): DisplayKind {
        if (isDefault) return DisplayKind.CENTER_STACK
        val name = (display.name ?: "").lowercase()
        // Fission rows are cluster panels.
        if (FISSION_PATTERN.containsMatchIn(name)) return DisplayKind.DRIVER_CLUSTER
        if (CLUSTER_KEYWORDS.any { it in name }) return DisplayKind.DRIVER_CLUSTER
        if (PASSENGER_KEYWORDS.any { it in name }) return DisplayKind.PASSENGER
        return DisplayKind.OTHER
    }

    companion object {
        /** How long the shared flow stays active after its last subscriber leaves. */
        const val SHARE_LINGER_MS = 5_000L

        /** Debounce between a display event and the rebuild. */
        const val SETTLE_MS = 300L

        private const val CONTAINER_TASK = "type=undefined"
        private const val HOME_TASK = "type=home"
        private const val TASK_TYPE = "type="

        /** Name fragment that marks a shared copy among fission rows. */
        const val SHARED_CELL_HINT = "shared"

        /** Name fragments of driver-cluster displays. */
        val CLUSTER_KEYWORDS = listOf("cluster", "instrument", "driver", "gauge")

        /** Name fragments of passenger displays. */
        val PASSENGER_KEYWORDS = listOf("passenger", "rear", "rse", "entertain", "fse")

        /** Name fragments of displays that count as real screens. */
        val REAL_SCREEN_KEYWORDS =
            CLUSTER_KEYWORDS +
            PASSENGER_KEYWORDS +
            listOf("center", "head", "hud", "display")

        /** Name fragments of copy displays that are not usable screens. */
        val CLONE_PATTERNS = listOf(
            "projection",
            "shared_",
            "mirroringpreview",
        )

        val FISSION_PATTERN = Regex("fission")

        /** The line that opens a display's section in `dumpsys window displays`. */
        val WINDOW_DISPLAY_PATTERN = Regex("""Display:\s+mDisplayId=(\d+)""")

        /** The user id of a task line, `U=<n>`. */
        val TASK_USER_PATTERN = Regex("""\bU=(\d+)\b""")

        /**
         * Re-read display ownership on ADDED and REMOVED, and on any event while nothing is cached.
         */
        fun shouldRefreshUsers(event: DisplayEvent, cached: Map<Int, Int>): Boolean =
            event != DisplayEvent.CHANGED || cached.isEmpty()

        fun parseDisplayUsers(output: String): Map<Int, Int> {
            // Per display, prefer the user of a home task, then of any typed task that is not a
            // container, then of the first task seen at all.
            val typed = linkedMapOf<Int, Int>()
            val anyTask = linkedMapOf<Int, Int>()
            val everUser = linkedMapOf<Int, Int>()
            var current: Int? = null
            for (line in output.lineSequence()) {
                val display = WINDOW_DISPLAY_PATTERN.find(line)
                if (display != null) {
                    // A header whose id does not parse sets current to null, so its task lines are
                    // skipped until the next header.
                    current = display.groupValues[1].toIntOrNull()
                    continue
                }
                val displayId = current ?: continue
                // Lines without a U= number never count as tasks, whatever they contain.
                val user = TASK_USER_PATTERN.find(line)?.groupValues?.get(1)?.toIntOrNull() ?: continue
                if (HOME_TASK in line) typed.putIfAbsent(displayId, user)
                // Home task lines also contain "type=", so they count here too. That makes no
                // difference, because the home map wins first.
                if (TASK_TYPE in line && CONTAINER_TASK !in line) anyTask.putIfAbsent(displayId, user)
                everUser.putIfAbsent(displayId, user)
            }
            // Example: for one display, lines with "U=10 type=undefined", then "U=11
            // type=standard", then "U=0 type=home" give 0. Without the home line the result is 11,
            // and with only the first line it is 10. Only displays with at least one U= line get a
            // key.
            return everUser.keys.associateWith { typed[it] ?: anyTask[it] ?: everUser.getValue(it) }
        }
    }
}
