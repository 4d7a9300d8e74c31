package com.welriro.wolfos.core.model

/**
 * Wallpaper capabilities for home image, home video and per-display use.
 */
data class WallpaperCapabilities(
    val homeImage: Capability,
    val homeVideo: Capability,
    val perDisplay: Capability,
) {
    /**
     * Every kind other than IMAGE gets homeVideo; perDisplay is never returned here.
     */
    fun forKind(kind: WallpaperKind): Capability =
        if (kind == WallpaperKind.IMAGE) homeImage else homeVideo
}
