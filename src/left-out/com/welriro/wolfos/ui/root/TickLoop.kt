package com.welriro.wolfos.ui.root

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Invokes the current [tick] callback every 15 s until the coroutine is cancelled.
 * The callback is read through [tick] so the loop keeps running when it is replaced.
 */
internal suspend fun tickLoop(tick: State<() -> Unit>) {
    while (true) {
        // The delay comes first, so the callback first runs 15 s after start, not immediately.
        delay(15_000L)
        tick.value()
    }
}
