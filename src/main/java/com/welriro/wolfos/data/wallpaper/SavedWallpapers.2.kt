package com.welriro.wolfos.data.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.welriro.wolfos.core.model.LibraryWallpaper
import com.welriro.wolfos.core.model.SavedWallpaper
import com.welriro.wolfos.core.model.WallpaperKind
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * Wallpapers kept on this device.
 *
 * The files live in app storage plus, for video, one cached still frame, and
 * the index lives in a DataStore keyed by wallpaper id. Entries pointing at
 * files that no longer exist are filtered out on read.
 */
class SavedWallpapers(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Newest first.
     */
    val all: Flow<List<SavedWallpaper>> = context.savedWallpaperStore.data
        .map { preferences ->
            preferences.asMap()
                .mapNotNull { (key, value) -> (value as? String)?.let { decode(key.name, it) } }
                .filter { it.file.isFile }
                .sortedByDescending { it.savedAtMs }
        }

    /** Where the wallpaper files are written; falls back to internal storage without external storage. */
    val directory: File
        get() {
            val scoped = context.getExternalFilesDir(DIRECTORY) ?: File(context.filesDir, DIRECTORY)
            scoped.mkdirs()
            return scoped
        }

    fun fileFor(wallpaper: LibraryWallpaper): File =
        File(directory, "${wallpaper.id}.${extensionOf(wallpaper.kind)}")

    suspend fun find(id: String): SavedWallpaper? = all.first().firstOrNull { it.id == id }

    /**
     * True when [file] sits directly in one of the directories kept wallpapers
     * are written to. Compared as the parent directory rather than by path.
     */
    fun owns(file: File): Boolean {
        // A file with no parent directory, such as the root, is never owned.
        val parent = file.absoluteFile.parentFile ?: return false
        // Both candidate directories are checked, so files written to internal storage while
        // external storage was unavailable are still recognised.
        return directories.any { it.absoluteFile == parent }
    }

    /**
     * Every directory the wallpaper files can live in.
     */
    private val directories: List<File>
        get() = listOfNotNull(
            context.getExternalFilesDir(DIRECTORY),
            File(context.filesDir, DIRECTORY),
        )

    suspend fun record(wallpaper: LibraryWallpaper, file: File): SavedWallpaper =
        withContext(ioDispatcher) {
            val saved = SavedWallpaper(
                id = wallpaper.id,
                name = wallpaper.name,
                kind = wallpaper.kind,
                file = file,
                still = if (wallpaper.kind == WallpaperKind.VIDEO) frameOf(wallpaper.id, file) else file,
                savedAtMs = System.currentTimeMillis(),
            )
            // The id is the preference key and is not stored in the JSON. Recording an id again
            // replaces its entry and resets savedAtMs, which moves it to the front of all.
            context.savedWallpaperStore.edit { it[stringPreferencesKey(saved.id)] = encode(saved) }
            saved
        }

    /**
     * Drops the entry and deletes its file and cached still. Returns whether
     * the still was deleted.
     */
    suspend fun delete(saved: SavedWallpaper): Boolean = withContext(ioDispatcher) {
        context.savedWallpaperStore.edit { it.remove(stringPreferencesKey(saved.id)) }
        saved.file.delete()
        // The still is looked up by id rather than taken from the entry.
        File(stillsDirectory, "${saved.id}.jpg").delete()
    }

    /**
     * Grabs one frame a second into the video as a JPEG still, cached by id.
     */
    private fun frameOf(id: String, video: File): File? {
        val still = File(stillsDirectory, "$id.jpg")
        // A zero-length still counts as missing, so a JPEG left empty by a failed write is
        // regenerated rather than reused.
        if (still.isFile && still.length() > 0) return still
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(video.absolutePath)
            // CLOSEST_SYNC takes the nearest sync frame, so the still may come from slightly
            // before or after one second.
            val frame = retriever.getFrameAtTime(FRAME_AT_MICROS, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            still.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, STILL_QUALITY, it) }
            frame.recycle()
            still
        } catch (cause: Throwable) {
            // Errors are caught too; a failed decode just leaves the video without a still.
            Log.w(TAG, "no frame for $video: ${cause.message}")
            // Removes a partly written JPEG so the cache check above does not reuse it next time.
            still.delete()
            null
        } finally {
            // A failure to release must not replace the result or the earlier exception.
            runCatching { retriever.release() }
        }
    }

    /**
     * Stills always go to internal storage, wherever the wallpaper files go.
     */
    private val stillsDirectory: File
        get() = File(context.filesDir, STILLS_DIRECTORY).apply { mkdirs() }

    private fun encode(saved: SavedWallpaper): String = JSONObject()
        .put(FIELD_NAME, saved.name)
        .put(FIELD_KIND, saved.kind.name)
        .put(FIELD_FILE, saved.file.absolutePath)
        .put(FIELD_SAVED_AT, saved.savedAtMs)
        .apply { saved.still?.let { put(FIELD_STILL, it.absolutePath) } }
        .toString()

    /**
     * A malformed entry decodes to null and is left out of all, but it stays in the store.
     */
    private fun decode(id: String, value: String): SavedWallpaper? = runCatching {
        val json = JSONObject(value)
        SavedWallpaper(
            id = id,
            name = json.getString(FIELD_NAME),
            kind = WallpaperKind.valueOf(json.getString(FIELD_KIND)),
            file = File(json.getString(FIELD_FILE)),
            still = json.optString(FIELD_STILL).takeIf { it.isNotEmpty() }?.let(::File)?.takeIf(File::isFile),
            savedAtMs = json.optLong(FIELD_SAVED_AT),
        )
    }.getOrNull()

    private fun extensionOf(kind: WallpaperKind): String =
        if (kind == WallpaperKind.VIDEO) "mp4" else "img"

    private companion object {
        const val TAG = "SavedWallpapers"
        const val DIRECTORY = "saved_wallpapers"
        const val STILLS_DIRECTORY = "saved_wallpaper_stills"
        const val FIELD_NAME = "name"
        const val FIELD_KIND = "kind"
        const val FIELD_FILE = "file"
        const val FIELD_STILL = "still"
        const val FIELD_SAVED_AT = "savedAt"

        /** One second in. */
        const val FRAME_AT_MICROS = 1_000_000L
        const val STILL_QUALITY = 85
    }
}
