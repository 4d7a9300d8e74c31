package com.welriro.wolfos.data.wheel

import android.content.Context
import android.util.Log
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.privilege.streamLines
import com.welriro.wolfos.data.privilege.RootTasks
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Skips through a feed app with the steering wheel: while wheel skip is on and the app is
 * licensed, a next or previous key ([NEXT_KEYS], [PREVIOUS_KEYS]) pressed while one of
 * [FEED_PACKAGES] is in front swipes that app's screen up or down.
 *
 * The key devices come from `getevent -lp` ([parseKeyDevices], [wheelKeyNodes]); their key
 * events are read from a `getevent -ql` stream through the privilege shell.
 */
class WheelKeyController(
    private val context: Context,
    private val privilege: PrivilegeManager,
    private val settings: SettingsRepository,
    private val license: LicenseGate,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private var started = false

    /** Start once. Idempotent. */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            combine(settings.wheelSkip, license.licensed) { on, licensed -> on && licensed }
                .distinctUntilChanged()
                .collectLatest { on ->
                    if (on) {
                        Log.d(TAG, "watching the wheel keys")
                        watch()
                    } else {
                        Log.d(TAG, "wheel skip is off")
                    }
                }
        }
    }

    /** Keep the key stream open for as long as the privilege shell is. */
    private suspend fun watch() {
        while (currentCoroutineContext().isActive) {
            if (!privilege.isConnected) privilege.connect()
            val armed = privilege.isConnected && read()
            delay(if (armed) RETRY_MS else NO_KEYS_RETRY_MS)
        }
    }

    /** Reads key events until the stream closes; false when there is no key device yet. */
    private suspend fun read(): Boolean {
        val listing = privilege.exec("getevent -lp")?.output ?: return false
        val nodes = wheelKeyNodes(parseKeyDevices(listing)).toSet()
        if (nodes.isEmpty()) {
            Log.w(TAG, "no key device found; wheel skip is unavailable")
            return false
        }
        Log.d(TAG, "reading keys from $nodes")
        if (!privilege.streamLines(EVENT_COMMAND) { onLine(it, nodes) }) {
            Log.w(TAG, "could not open the key stream")
        }
        return true
    }

    private fun onLine(line: String, nodes: Set<String>) {
        val step = parseKeyPress(line, nodes) ?: return
        scope.launch { skip(step) }
    }

    /** Swipes the feed app in front one item forward (+1) or back (-1). */
    private fun skip(step: Int) {
        val dump = privilege.exec("am stack list")?.output ?: return
        val front = RootTasks.frontTask(dump, FEED_PACKAGES.toTypedArray(), null)
        if (front == null || front.isEmpty) {
            Log.d(TAG, "no feed app in front; the key is left alone")
            return
        }
        val x = (front.left + front.right) / 2
        val height = front.bottom - front.top
        val low = front.top + height * 3 / 4
        val high = front.top + height / 4
        // Next drags the feed up, previous drags it down.
        val ok = if (step > 0) {
            privilege.injectSwipe(front.displayId, x, low, x, high, SWIPE_MS)
        } else {
            privilege.injectSwipe(front.displayId, x, high, x, low, SWIPE_MS)
        }
        Log.d(TAG, "${if (step > 0) "next" else "previous"} in ${front.packageName} on display ${front.displayId}: $ok")
    }

    companion object {
        const val TAG = "WheelKeys"

        const val RETRY_MS = 3_000L
        const val NO_KEYS_RETRY_MS = 60_000L
        const val SWIPE_MS = 250

        /** Every device's events, labelled, without the device listing. */
        const val EVENT_COMMAND = "getevent -ql"

        private val EVENT_LINE = Regex("""^(\S+):\s+EV_KEY\s+(\S+)\s+(\S+)""")

        /**
         * A `getevent -ql` line into +1 (next) or -1 (previous) when it is a key press from one
         * of [nodes]; null for anything else.
         */
        fun parseKeyPress(line: String, nodes: Set<String>): Int? {
            val match = EVENT_LINE.find(line.trim()) ?: return null
            val (path, key, value) = match.destructured
            if (path !in nodes) return null
            // Only the press counts, not its release or auto-repeat.
            if (value != "DOWN" && value != "00000001") return null
            return when {
                NEXT_KEYS.any { key in it.tokens } -> 1
                PREVIOUS_KEYS.any { key in it.tokens } -> -1
                else -> null
            }
        }
    }
}
