package com.welriro.wolfos.data.sound

/**
 * Where the outside-speaker toggle is remembered on disk, so its last state is known across
 * launches.
 */
interface OutsideMemory {
    /** Whether the outside-speaker toggle was last left ON (false on first run). */
    suspend fun leftOn(): Boolean

    /** Persists the toggle state across launches. */
    suspend fun setLeftOn(on: Boolean)
}
