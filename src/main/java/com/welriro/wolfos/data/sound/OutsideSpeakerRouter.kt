package com.welriro.wolfos.data.sound

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holder-counted outside-speaker routing over the switch.
 * The switch is turned on when the first holder holds it and turned off
 * [lingerMs] after the last holder releases it, unless a new holder arrives first.
 */
class OutsideSpeakerRouter(
    private val speaker: OutsideSwitch,
    private val memory: OutsideMemory,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val lingerMs: Long = LINGER_MS,
) {
    companion object {
        const val LINGER_MS = 4_000L
    }

    private val lock = Mutex()
    private val holders = mutableSetOf<Any>()
    private var linger: Job? = null

    private val _state = MutableStateFlow(OutsideState.OFF)
    val state: StateFlow<OutsideState> = _state.asStateFlow()

    /** On start: close any switch left ON from a previous run. */
    init {
        scope.launch {
            lock.withLock {
                // Only closes if no hold got the lock first; a hold that runs before this owns
                // the switch, even once released and lingering (the state is no longer OFF then).
                if (holders.isEmpty() && _state.value == OutsideState.OFF && memory.leftOn()) {
                    if (speaker.switch(false)) memory.setLeftOn(false)
                }
            }
        }
    }

    suspend fun hold(holder: Any): Boolean = lock.withLock {
        // A new holder cancels any pending linger so the switch stays on.
        linger?.cancel()
        linger = null
        holders.add(holder)
        // Already ON, so the holder is only counted. Any other state, including UNREACHABLE, tries
        // the switch again.
        if (_state.value == OutsideState.ON) return@withLock true
        _state.value = OutsideState.SWITCHING
        memory.setLeftOn(true) // persist intent before switching
        val ok = speaker.switch(true)
        _state.value = if (ok) OutsideState.ON else OutsideState.UNREACHABLE
        ok
    }

    suspend fun release(holder: Any) {
        lock.withLock {
            // Unknown or repeated releases are ignored. Holders form a set, so a holder holding
            // twice counts once.
            if (!holders.remove(holder)) return
            if (holders.isEmpty()) {
                linger?.cancel()
                linger = scope.launch {
                    delay(lingerMs)
                    // Holders are checked again because a hold may run between the delay ending
                    // and this lock.
                    lock.withLock { if (holders.isEmpty()) switchOff() }
                }
            }
        }
    }

    private suspend fun switchOff() {
        if (_state.value == OutsideState.UNREACHABLE) return
        // leftOn is cleared only on success, so a failed off is retried at the next start.
        if (speaker.switch(false)) memory.setLeftOn(false)
        _state.value = OutsideState.OFF
    }
}

internal val Context.outsideSpeakerStore by preferencesDataStore("outside_speaker")
