/*
 * Possible results of a clear request: no privilege, nothing to clear, a full or partial count
 * with the refused entries, or a failure with an optional reason.
 */
package com.welriro.wolfos.core.model

sealed interface ClearOutcome {
    data object NoPrivilege : ClearOutcome
    data object Empty : ClearOutcome
    data class Cleared(val count: Int) : ClearOutcome
    data class Partial(val count: Int, val refused: List<String>) : ClearOutcome
    data class Failed(val reason: String? = null) : ClearOutcome
}
