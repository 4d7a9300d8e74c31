package com.welriro.wolfos.data.privilege

/**
 * Backoff between connection attempts: 1 s after the first failure, doubling up to 30 s.
 */
object ConnectRetry {
    private const val FIRST_DELAY_MS = 1_000L
    private const val MAX_DELAY_MS = 30_000L

    /** Milliseconds to wait after [attempts] failed attempts (1 or more). */
    fun delayAfter(attempts: Int): Long {
        val shift = (attempts - 1).coerceIn(0, 5)
        return (FIRST_DELAY_MS shl shift).coerceAtMost(MAX_DELAY_MS)
    }
}
