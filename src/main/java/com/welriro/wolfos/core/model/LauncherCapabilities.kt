package com.welriro.wolfos.core.model

/**
 * What this device can do with external-app windows.
 */
data class LauncherCapabilities(
    /** A second display is available. */
    val multiDisplay: Boolean,
    /** Freeform windows are supported. */
    val freeformWindows: Boolean,
    /** Windows of other apps can be managed. */
    val manageOtherWindows: Boolean,
) {
    /** Full window control is available only when other apps' windows can be managed. */
    val hasFullWindowControl: Boolean get() = manageOtherWindows

    companion object {
        /**
         * Every capability is off here, so hasFullWindowControl is false. multiDisplay and
         * freeformWindows never affect that property.
         */
        val NONE = LauncherCapabilities(false, false, false)
    }
}
