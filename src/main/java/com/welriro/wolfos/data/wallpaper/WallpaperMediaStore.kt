package com.welriro.wolfos.data.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toFile
import com.welriro.wolfos.core.model.WallpaperCrop
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperTarget
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sole owner of the private wallpaper files.
 *
 * Writes are atomic — a `.part` file is written and renamed only once complete.
 */
class WallpaperMediaStore(
    private val context: Context,
    private val keeps: (File) -> Boolean = { false },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /** The app's external files directory, falling back to internal storage; created on access. */
    val directory: File
        get() = (context.getExternalFilesDir(DIRECTORY) ?: File(context.filesDir, DIRECTORY))
            .also { it.mkdirs() }

    // Both locations are always listed, so files written to internal storage while external
    // storage was unavailable are still found and deleted.
    private val directories: List<File>
        get() = listOfNotNull(
            context.getExternalFilesDir(DIRECTORY),
            File(context.filesDir, DIRECTORY),
        )

    suspend fun store(
        source: Uri,
        displayId: Int,
        target: WallpaperTarget,
        kind: WallpaperKind,
    ): Uri? = withContext(ioDispatcher) {
        val extension = if (kind == WallpaperKind.VIDEO) "mp4" else "img"
        // The name changes on every call, so the file currently in use is never overwritten; older
        // files are deleted only after this one is in place.
        val destination = File(directory, "${prefixOf(displayId, target)}${System.currentTimeMillis()}.$extension")
        val partial = File(destination.path + PARTIAL_SUFFIX)

        // A local file that [keeps] accepts is referenced directly rather than
        // copied again. Everything else is copied.
        source.localFile()?.takeIf { keeps(it) }?.let { file ->
            filesOf(displayId, target).forEach(File::delete)
            // Older files for the target, including crop caches, are removed even though nothing
            // is copied.
            return@withContext Uri.fromFile(file)
        }

        val copied = runCatching {
            // A null stream leaves copied false, so no rename happens and the partial file is
            // deleted.
            context.contentResolver.openInputStream(source)?.use { input ->
                partial.outputStream().use { output -> input.copyTo(output, COPY_BUFFER_BYTES) }
            } != null && partial.renameTo(destination)
        }.getOrDefault(false)

        if (!copied) {
            partial.delete()
            return@withContext null
        }

        // Only now that the new file is in place do older versions disappear.
        filesOf(displayId, target).filter { it != destination }.forEach(File::delete)

        Uri.fromFile(destination)
    }

    /** The file behind this uri when it is an existing local file, else `null`. */
    private fun Uri.localFile(): File? {
        // A uri with no scheme is treated as a plain path.
        if (scheme != null && scheme != "file") return null

        return runCatching { toFile() }.getOrNull()?.takeIf { it.isFile }
    }

    /**
     * Renders [crop] of [source] into a [width]×[height] JPEG and stores it as the
     * target's crop cache; older crops of the target are removed afterwards.
     */
    suspend fun storeCrop(
        source: Uri,
        displayId: Int,
        target: WallpaperTarget,
        crop: WallpaperCrop,
        width: Int,
        height: Int,
    ): Uri? = withContext(ioDispatcher) {
        val bitmap = WallpaperCropRenderer(context)
            .render(source, crop, width, height) ?: return@withContext null
        val destination = File(
            directory,
            "${prefixOf(displayId, target)}$CROP_MARK${System.currentTimeMillis()}.img",
        )
        val partial = File(destination.path + PARTIAL_SUFFIX)
        val copied = runCatching {
            partial.outputStream().use {
                // A false result from compress skips the rename, just as an exception would.
                bitmap.compress(Bitmap.CompressFormat.JPEG, CROP_QUALITY, it)
            } && partial.renameTo(destination)
        }.getOrDefault(false)
        // The bitmap is recycled whether or not the write succeeded.
        bitmap.recycle()

        if (!copied) {
            partial.delete()
            return@withContext null
        }

        cropsOf(displayId, target).filter { it != destination }.forEach(File::delete)
        Uri.fromFile(destination)
    }

    /** Removes only derived crop caches. */
    suspend fun clearCrops(displayId: Int, target: WallpaperTarget) = withContext(ioDispatcher) {
        cropsOf(displayId, target).forEach(File::delete)
    }

    private fun cropsOf(displayId: Int, target: WallpaperTarget): List<File> {
        // Stored files have digits after the prefix, so only crop files, such as
        // wallpaper_0_HOME_crop<millis>.img, match here.
        val prefix = "${prefixOf(displayId, target)}$CROP_MARK"
        return filesOf(displayId, target).filter { it.name.startsWith(prefix) }
    }

    suspend fun clear(displayId: Int, target: WallpaperTarget) = withContext(ioDispatcher) {
        filesOf(displayId, target).forEach(File::delete)
    }

    private fun filesOf(displayId: Int, target: WallpaperTarget): List<File> {
        val prefix = prefixOf(displayId, target)

        // Files named `wallpaper_<id>_<target>.<ext>`, without a timestamp, belong to the target too.
        val namePrefix = "wallpaper_${displayId}_${target.name}."
        // listFiles returns null for a missing or unreadable directory; such directories are
        // skipped.
        return directories
            .mapNotNull(File::listFiles)
            .flatMap { it.asList() }
            .filter { it.name.startsWith(prefix) || it.name.startsWith(namePrefix) }
    }

    // The trailing underscore keeps display 1 from matching files of display 12.
    private fun prefixOf(displayId: Int, target: WallpaperTarget): String =
        "wallpaper_${displayId}_${target.name}_"

    private companion object {
        const val DIRECTORY = "wallpapers"
        const val PARTIAL_SUFFIX = ".part"
        const val CROP_MARK = "crop"
        const val CROP_QUALITY = 92
        const val COPY_BUFFER_BYTES = 256 * 1024
    }
}
