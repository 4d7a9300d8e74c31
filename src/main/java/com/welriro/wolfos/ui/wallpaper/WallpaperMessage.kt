package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.CapabilityReason

/** Why a wallpaper operation could not be applied, or that it was. */
data class WallpaperMessage(
    val reason: CapabilityReason?,
    /** Whether the wallpaper was applied. */
    val applied: Boolean,
)
