package com.welriro.wolfos.core.model

/** Whether a feature is usable, and through which strategy or for what reason not. */
sealed interface Capability {
    /**
     * Degraded still counts as usable; only Unavailable is not.
     */
    val isUsable: Boolean get() = this is Available || this is Degraded

    data class Available(val via: Strategy) : Capability

    data class Degraded(val via: Strategy, val limitation: CapabilityReason) : Capability

    data class Unavailable(
        val reason: CapabilityReason,
        val remedy: Remedy? = null,
    ) : Capability
}
