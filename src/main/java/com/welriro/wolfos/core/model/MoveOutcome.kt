package com.welriro.wolfos.core.model

/**
 * Result of moving apps to internal storage.
 */
sealed interface MoveOutcome {
    /** The needed privilege is absent, so no move could run. */
    data object NoPrivilege : MoveOutcome

    /** There was nothing to move. */
    data object Empty : MoveOutcome

    /** Every candidate moved; [apps] is the moved package list. */
    data class Moved(val apps: List<String>) : MoveOutcome

    /** Some apps moved ([apps]) and some were refused ([refused]). */
    data class Partial(val apps: List<String>, val refused: List<String>) : MoveOutcome

    /** A move failed, optionally naming the [app] it failed on. */
    data class Failed(val app: String? = null) : MoveOutcome
}
