package com.welriro.wolfos.ui.root

/**
 * Sealed, so an exhaustive `when` must handle Starting, NoVin, Locked and Unlocked, and the
 * compiler flags any new state.
 */
internal sealed interface VerificationState {
    /** No result yet. */
    data object Starting : VerificationState

    /** No VIN available. [reading] is true while a VIN read is in progress. */
    data class NoVin(val reading: Boolean) : VerificationState

    /** The app stays locked for [vin]. */
    data class Locked(
        val vin: String,
        val checking: Boolean,
        val status: LockedStatus,
        val lastCheckedAt: Long?,
    ) : VerificationState

    /** The app opens. */
    data object Unlocked : VerificationState
}
