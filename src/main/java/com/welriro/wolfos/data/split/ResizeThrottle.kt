package com.welriro.wolfos.data.split

import android.os.SystemClock

/**
 * Limits how often pane sizes are passed on while resizing. The first size applies at once;
 * thereafter at most one per [intervalMs], a newer held size replacing an older one. [flush] forces
 * the last held size through.
 *
 * Only usable sizes that differ from the last one sent are accepted.
 */
class ResizeThrottle(
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val now: () -> Long = SystemClock::uptimeMillis,
) {
    private var lastSentAt = 0L
    private var sent: PaneSize? = null
    private var held: PaneSize? = null

    /** The size to apply now, or null while it's held to honour the interval. */
    fun offer(size: PaneSize): PaneSize? {
        // Re-offering the last sent size returns early and drops any held size.
        if (!size.usable) return null
        if (size == sent) {
            held = null
            return null
        }
        held = size
        return release()
    }

    /** The held size once the interval has elapsed, or null. */
    fun due(): PaneSize? = release()

    /** Force the held size through regardless of the interval, or null when nothing is held. */
    fun flush(): PaneSize? {
        val pending = held ?: return null
        held = null
        sent = pending
        lastSentAt = now()
        return pending
    }

    /**
     * Clearing sent makes the next offer apply at once, even if it equals the size sent before.
     */
    fun reset() {
        held = null
        sent = null
        lastSentAt = 0L
    }

    private fun release(): PaneSize? {
        val pending = held ?: return null
        val t = now()
        // With nothing sent yet, the size passes immediately; after that it waits until intervalMs
        // has passed since the last send.
        if (sent != null && t - lastSentAt < intervalMs) return null
        held = null
        sent = pending
        lastSentAt = t
        return pending
    }

    companion object {
        const val DEFAULT_INTERVAL_MS = 250L
    }
}
