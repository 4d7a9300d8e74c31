package com.welriro.wolfos.core.model

/**
 * The mobile-data roaming state; [busy] marks an operation in progress.
 */
data class RoamingStatus(
    val state: RoamingState,
    /** True while an operation on the roaming setting is in progress. */
    val busy: Boolean = false,
) {
    /** The switch position: on for [ON], off for [OFF], null for [NOSIM]/[UNKNOWN]. */
    val switchPosition: Boolean? get() = when (state) { RoamingState.ON -> true; RoamingState.OFF -> false; RoamingState.NOSIM, RoamingState.UNKNOWN -> null }

    /**
     * Placeholder with state UNKNOWN and busy false, so its switchPosition is null rather than on
     * or off.
     */
    companion object { val UNKNOWN = RoamingStatus(RoamingState.UNKNOWN) }
}
