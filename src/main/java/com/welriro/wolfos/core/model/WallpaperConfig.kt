/*
 * Describes a wallpaper for one display and target, with its URI, kind, scale mode and an optional
 * source URI and crop.
 */
package com.welriro.wolfos.core.model

data class WallpaperConfig(
    val displayId: Int,
    val target: WallpaperTarget,
    val uri: String,
    val kind: WallpaperKind,
    val scaleMode: WallpaperScaleMode,
    val sourceUri: String? = null,
    val crop: WallpaperCrop? = null
) {
    val key: String
        get() = keyOf(displayId, target)

    companion object {
        // Joins the display ID and the target name with a colon, so display 0 with HOME gives
        // "0:HOME".
        fun keyOf(displayId: Int, target: WallpaperTarget): String = "$displayId:${target.name}"
    }
}
