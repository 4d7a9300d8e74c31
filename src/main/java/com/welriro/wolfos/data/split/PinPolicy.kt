package com.welriro.wolfos.data.split

import android.os.SystemClock

/**
 * Detects a pane being repeatedly bounced away. [bounced] records one entry per bounce and reports
 * once at least [maxBounces] of them fall within [windowMs].
 */
class PinPolicy(
    private val now: () -> Long = SystemClock::uptimeMillis,
    private val maxBounces: Int = DEFAULT_MAX_BOUNCES,
    private val windowMs: Long = DEFAULT_WINDOW_MS,
) {
    private val bounces = ArrayDeque<Long>()

    /** Record a bounce; true while the bounces inside the window reach [maxBounces]. */
    fun bounced(): Boolean {
        val t = now()
        bounces.addLast(t)
        // Only entries more than windowMs older are dropped; one exactly windowMs old still
        // counts.
        while (bounces.isNotEmpty() && t - bounces.first() > windowMs) bounces.removeFirst()
        // With defaults, the fourth bounce within 20 s returns true, as does each further one
        // while four remain.
        return bounces.size >= maxBounces
    }

    companion object {
        const val DEFAULT_MAX_BOUNCES = 4
        const val DEFAULT_WINDOW_MS = 20_000L
    }
}
