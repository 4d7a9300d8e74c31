package com.welriro.wolfos.data.engine

/**
 * With the defaults there are two turbos, and secondAtRpm is 0, which means it does not apply.
 */
data class Turbo(
    val whistleLowHz: Float,
    val whistleHighHz: Float,
    val whistle: Float,
    val whoosh: Float,
    val blowOff: Float,
    val flutter: Boolean = false,
    /** Boost rise time, in seconds. */
    val lagSeconds: Float = 0.6f,
    /** Boost at full spool, in bar. */
    val maxBoostBar: Float = 1.0f,
    val damping: Float = 0.6f,
    /** Number of turbos. */
    val count: Int = 2,
    /** The rpm at which the second turbo comes in; 0 when it does not apply. */
    val secondAtRpm: Float = 0f,
)
