/*
 * Finds a path the privileged shell can read for a wallpaper URI, and builds the scale spec sent
 * with it. pathFor asks the shell whether the source file is readable where it is; if not, it
 * pushes a copy into dir, skipping the push when the stored marker and size already match. The
 * result is cached per URI until forget is called.
 */
package com.welriro.wolfos.data.ambient

import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.io.File
import java.net.URI
import java.util.Locale

/**
 * Resolves a path the privileged helper can read for the active wallpaper. A local file that
 * is not readable in place is pushed into the shared directory instead.
 */
class DaemonMedia(
    private val privilege: PrivilegedShell,
    private val dir: String,
    private val fallbackName: String,
    private val configFile: String,
) {
    private var resolvedUri: String? = null
    private var resolvedPath: String? = null

    fun pathFor(config: WallpaperConfig): String? {
        if (resolvedUri == config.uri) return resolvedPath

        // A URI that fails to parse or does not name an existing regular file yields null without
        // touching the cache, so the next call tries again.
        val source = runCatching { File(URI(config.uri)) }.getOrNull()?.takeIf { it.isFile } ?: return null
        val path = if (readableInPlace(source)) {
            source.absolutePath
        } else {
            val fallback = fallbackPath(config)
            if (!alreadyCopied(config, source, fallback)) {
                // Clears both the video and image copies first, so at most one fallback file
                // exists in dir.
                privilege.exec("mkdir -p $dir && rm -f ${fallbackFiles()}")
                if (!privilege.pushFile(source, fallback)) return null
            }
            fallback
        }
        resolvedUri = config.uri
        resolvedPath = path
        return path
    }

    /** Forget the resolved path so the next call re-checks readability. */
    fun forget() {
        resolvedUri = null
        resolvedPath = null
    }

    private fun readableInPlace(file: File): Boolean {
        val path = file.absolutePath
        // A quote would end the single-quoted shell argument below, so such paths always go
        // through the copy.
        if ('\'' in path) return false
        // The echo runs only when the test and the removal both succeed, so a readable source also
        // deletes any stale copies.
        val result = privilege.exec("test -r '$path' && rm -f ${fallbackFiles()} && echo $READABLE")
        return result?.output?.trim() == READABLE
    }

    private fun alreadyCopied(config: WallpaperConfig, source: File, fallback: String): Boolean {
        val output = privilege.exec("cat $dir/$configFile 2>/dev/null; echo; stat -c %s $fallback 2>/dev/null")
            ?.output?.lines() ?: return false
        val marker = output.first().trim().split(' ').getOrNull(NONCE_TOKEN)
        val size = output.drop(1).firstOrNull { it.isNotBlank() }?.trim()?.toLongOrNull()
        // Counts as copied only when the fourth token of the config's first line equals the URI's
        // hashCode and the copy's byte size equals the source's.
        return marker == config.uri.hashCode().toString() && size == source.length()
    }

    private fun fallbackPath(config: WallpaperConfig): String {
        val ext = if (config.kind == WallpaperKind.VIDEO) "mp4" else "img"
        return "$dir/$fallbackName.$ext"
    }

    private fun fallbackFiles(): String = "$dir/$fallbackName.mp4 $dir/$fallbackName.img"

    private companion object {
        const val READABLE = "readable"
        const val NONCE_TOKEN = 3
    }
}

/** The scale spec passed to the daemon. */
fun WallpaperConfig.daemonScale(): String {
    // Crop applies only to video, and Locale.US keeps a dot decimal, so a left edge of 0.25
    // becomes "0.25000".
    val savedCrop = crop.takeIf { kind == WallpaperKind.VIDEO }
    return when {
        savedCrop != null -> "crop:${"%.5f".format(Locale.US, savedCrop.left)}," +
            "${"%.5f".format(Locale.US, savedCrop.top)}," +
            "${"%.5f".format(Locale.US, savedCrop.right)}," +
            "${"%.5f".format(Locale.US, savedCrop.bottom)}"
        scaleMode == WallpaperScaleMode.COVER -> "cover"
        else -> "fit"
    }
}
