package com.welriro.wolfos.core.model

/**
 * A wallpaper offered for download on the Library screen.
 */
data class LibraryWallpaper(
    val id: String,
    val name: String,
    val kind: WallpaperKind,
    /** Full-resolution download URL. */
    val url: String,
    /**
     * Thumbnail URL for the tile. A thumb that looks like a video is not used as a preview,
     * since it cannot be shown as an image.
     */
    val thumbUrl: String?,
    val sizeBytes: Long?,
    /** SHA-256 digest of the item, when known. */
    val sha256: String? = null,
) {
    /**
     * A URL safe to render as an image for this tile, or null when there is none. A thumb that
     * looks like a video falls back to the full-resolution [url] only for image wallpapers.
     */
    val previewUrl: String?
        get() = when {
            thumbUrl != null && !looksLikeVideo(thumbUrl) -> thumbUrl
            // Other kinds get null, as their full URL is not an image.
            kind == WallpaperKind.IMAGE -> url
            else -> null
        }

    /**
     * True when [thumbUrl] is a video rather than a still: same address as [url], or a video
     * file extension.
     */
    private fun looksLikeVideo(thumbUrl: String): Boolean {
        // Catches a thumb pointing at the item itself, even without an extension.
        if (thumbUrl.equals(url, ignoreCase = true)) return true
        // Query and fragment are cut first, so "clip.MP4?v=2#t" yields "mp4" after lowercasing.
        val path = thumbUrl.substringBefore('?').substringBefore('#').substringAfterLast('/')
        // A name with no dot gives an empty extension, which never matches.
        val ext = path.substringAfterLast('.', "").lowercase()
        return ext in VIDEO_EXTENSIONS
    }

    private companion object {
        /** File extensions treated as video. */
        val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "mov", "m4v", "3gp", "avi", "ts")
    }
}
