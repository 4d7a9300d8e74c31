package com.welriro.wolfos.core.model

/** Outcome of a restart request. */
sealed interface RestartOutcome {
    /** The restart was started. */
    data object Started : RestartOutcome

    /** No privilege is held, so nothing can be restarted. */
    data object NoPrivilege : RestartOutcome

    /** The restart was refused, with an optional [reason]. */
    data class Refused(val reason: String?) : RestartOutcome
}
