/*
 * Enumerates the reasons a Capability carries when it is Unavailable or Degraded.
 */
package com.welriro.wolfos.core.model

enum class CapabilityReason {
    MISSING_SIGNATURE_PERMISSION,
    MISSING_RUNTIME_PERMISSION,
    OVERLAY_PERMISSION_NOT_GRANTED,
    FEATURE_NOT_ON_DEVICE,
    ONLY_DEFAULT_DISPLAY,
    WALLPAPER_NOT_SUPPORTED,
    REQUIRES_USER_CONSENT,
    UNKNOWN,
}
