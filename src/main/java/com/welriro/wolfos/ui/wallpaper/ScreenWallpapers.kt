package com.welriro.wolfos.ui.wallpaper

/** Per-screen wallpaper flags for the passenger and cluster screens. */
data class ScreenWallpapers(val passenger: Boolean = false, val cluster: Boolean = false)
