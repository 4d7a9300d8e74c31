/*
 * Pairs the scale mode with whether any privileged shell backend, meaning anything but NONE, is
 * available.
 */
package com.welriro.wolfos.ui.wallpaper

import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.data.privilege.PrivilegedShell

suspend fun wallpaperUiState(
    mode: WallpaperScaleMode,
    backend: PrivilegedShell.Backend,
): Pair<WallpaperScaleMode, Boolean> {
    return mode to (backend != PrivilegedShell.Backend.NONE)
}
