package com.welriro.wolfos.ui.root

internal sealed interface FeatureAccess {
    /** The check hasn't resolved yet — we don't know. */
    data object Unknown : FeatureAccess

    data object Unlocked : FeatureAccess

    /**
     * Either field may be null; buyUrl is always null when vin is.
     */
    data class Locked(val vin: String?, val buyUrl: String?) : FeatureAccess
}
