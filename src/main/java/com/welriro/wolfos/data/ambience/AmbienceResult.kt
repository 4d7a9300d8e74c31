package com.welriro.wolfos.data.ambience

/**
 * Outcome of an ambience sync request.
 */
sealed interface AmbienceResult {
    /** The signal was synced. */
    data class Synced(val signal: String) : AmbienceResult

    /** No connection is available. */
    data object NotConnected : AmbienceResult

    /** The request was refused; [detail] holds the reason. */
    data class Refused(val detail: String) : AmbienceResult

    /** The request is not supported. */
    data object Unsupported : AmbienceResult
}
