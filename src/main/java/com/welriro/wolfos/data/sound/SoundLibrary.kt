/*
 * Keeps two kinds of audio files: user-imported sounds in app storage and built-in sounds rendered
 * into WAV files in the cache on first use. The imported list lives in a StateFlow. load rebuilds
 * it from the directory, add appends to it and remove filters it. Both imports and renders first
 * write to a file ending in the partial suffix and then rename it into place. Because load skips
 * partial files, a copy or render that stops halfway never shows up as a sound.
 */
package com.welriro.wolfos.data.sound

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.core.model.BuiltInSound
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The files behind board sounds.
 */
class SoundLibrary(private val context: Context) {

    /**
     * Order comes from load, which sorts by modification time, and then from add, which appends
     * new sounds at the end.
     */
    private val _custom = MutableStateFlow<List<BoardSound.Custom>>(emptyList())
    val custom: StateFlow<List<BoardSound.Custom>> = _custom.asStateFlow()

    /** Renders one built-in sound at a time. */
    private val synthLock = Mutex()

    /**
     * Each access builds a new File and calls mkdirs, so the directory is recreated if it was
     * deleted.
     */
    private val customDir: File
        get() = File(context.filesDir, CUSTOM_DIR).apply { mkdirs() }

    /** Built-ins are rendered, so they live in the cache. */
    private val builtInDir: File
        get() = File(context.cacheDir, BUILT_IN_DIR).apply { mkdirs() }

    suspend fun load() {
        _custom.value = withContext(Dispatchers.IO) {
            // listFiles returns null when the directory cannot be read, and orEmpty turns that
            // into an empty list.
            customDir.listFiles()
                .orEmpty()
                .filter { it.isFile && !it.name.endsWith(PARTIAL_SUFFIX) }
                .sortedBy { it.lastModified() }
                .map { BoardSound.Custom(it.name, titleOf(it.name)) }
        }
    }

    /**
     * The audio file backing [sound], or null when it is missing or cannot be
     * made. Built-ins are rendered on first use and cached.
     */
    suspend fun fileOf(sound: BoardSound): File? = when (sound) {
        is BoardSound.Custom -> File(customDir, sound.fileName).takeIf { it.isFile }
        is BoardSound.BuiltIn -> builtIn(sound.sound)
    }

    /**
     * The lock is held for the whole check-render-rename sequence, so two callers asking for the
     * same sound never write the same partial file at once.
     */
    private suspend fun builtIn(sound: BuiltInSound): File? = synthLock.withLock {
        withContext(Dispatchers.Default) {
            val target = File(builtInDir, "${sound.name.lowercase()}_v1.wav")
            // A zero-length file is treated as missing and is rendered again.
            if (target.isFile && target.length() > 0) return@withContext target
            runCatching {
                // Write whole-or-not-at-all: a half-written WAV would otherwise
                // survive the isFile check above on every later use.
                val partial = File("${target.path}$PARTIAL_SUFFIX")
                partial.writeBytes(SoundSynth.wav(SoundSynth.render(sound)))
                // A failed rename makes check throw, and getOrElse turns that into a null result.
                check(partial.renameTo(target)) { "could not keep ${target.name}" }
                target
            }.getOrElse { throwable ->
                Log.w(TAG, "could not make $sound", throwable)
                null
            }
        }
    }

    /**
     * Copies each URI into app storage and keeps only files whose metadata
     * shows audio with a positive duration.
     */
    suspend fun add(uris: List<Uri>): AddSoundResult {
        // The counts come back in the Triple's order: kept sounds, too-large count, undecodable
        // count.
        val (added, tooLarge, undecodable) = withContext(Dispatchers.IO) {
            var large = 0
            var bad = 0
            val kept = uris.mapNotNull { uri ->
                when (val one = addOne(uri)) {
                    is One.Added -> one.sound
                    One.TooLarge -> {
                        large++
                        null
                    }
                    One.Undecodable -> {
                        bad++
                        null
                    }
                }
            }
            Triple(kept, large, bad)
        }
        if (added.isNotEmpty()) _custom.value = _custom.value + added
        // Example: one added and two rejected gives Added with 2. No sounds added and only size
        // failures gives TooLarge. Any mix with a bad file, or an empty URI list, gives
        // Undecodable.
        return when {
            added.isNotEmpty() -> AddSoundResult.Added(added, tooLarge + undecodable)
            tooLarge > 0 && undecodable == 0 -> AddSoundResult.TooLarge
            else -> AddSoundResult.Undecodable
        }
    }

    private sealed interface One {
        data class Added(val sound: BoardSound.Custom) : One
        data object TooLarge : One
        data object Undecodable : One
    }

    /**
     * Each URI ends in exactly one outcome, and the partial file is deleted on every path that
     * does not keep it.
     */
    private fun addOne(uri: Uri): One {
        val name = displayName(uri) ?: "sound"
        // The name is picked before copying. Because uniqueFile also checks for partial files, two
        // imports in the same batch never share a target.
        val target = uniqueFile(name)
        val partial = File("${target.path}$PARTIAL_SUFFIX")
        return try {
            // A null stream returns Undecodable before any partial file is written.
            context.contentResolver.openInputStream(uri)?.use { input ->
                partial.outputStream().use { output -> copyLimited(input, output) }
            } ?: return One.Undecodable
            if (!playable(partial)) {
                partial.delete()
                return One.Undecodable
            }
            // A failed rename throws here and is handled by the generic catch below.
            check(partial.renameTo(target)) { "could not keep ${target.name}" }
            One.Added(BoardSound.Custom(target.name, titleOf(target.name)))
        } catch (_: TooLargeException) {
            partial.delete()
            One.TooLarge
        } catch (e: Exception) {
            Log.w(TAG, "could not add $uri", e)
            partial.delete()
            One.Undecodable
        }
    }

    suspend fun remove(sound: BoardSound.Custom) {
        // The result of delete is ignored, so the sound leaves the list even if the file stays on
        // disk.
        withContext(Dispatchers.IO) { File(customDir, sound.fileName).delete() }
        _custom.value = _custom.value.filterNot { it.fileName == sound.fileName }
    }

    private fun playable(file: File): Boolean {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            // A missing or non-numeric duration counts as 0, so the file is rejected.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) != null &&
                (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0) > 0
        } catch (_: Exception) {
            false
        } finally {
            runCatching { retriever.release() }
        }
    }

    private fun displayName(uri: Uri): String? =
        runCatching {
            // If the query fails or has no row, the fallback is the text after the last slash of
            // the URI's last path segment.
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')

    private fun copyLimited(input: InputStream, output: OutputStream) {
        val buffer = ByteArray(65536)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return
            total += read
            // The limit is checked before writing. A source of exactly MAX_SOUND_BYTES is
            // accepted, and one more byte throws.
            if (total > MAX_SOUND_BYTES) throw TooLargeException()
            output.write(buffer, 0, read)
        }
    }

    private class TooLargeException : Exception()

    /**
     * A file in the custom directory named after [desired], numbered when that
     * name or its partial copy is already taken.
     */
    private fun uniqueFile(desired: String): File {
        val safe = safeName(desired)
        val base = safe.substringBeforeLast('.')
        /**
         * Example: "song.mp3" gives base "song" and extension ".mp3". "song" has no dot, so the
         * base is the whole name and the extension is empty.
         */
        val extension = safe.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        var candidate = File(customDir, safe)
        var n = 2
        while (candidate.exists() || File("${candidate.path}$PARTIAL_SUFFIX").exists()) {
            // Later candidates are "song (2).mp3", "song (3).mp3" and so on.
            candidate = File(customDir, "$base ($n)$extension")
            n++
        }
        return candidate
    }

    companion object {
        private const val TAG = "SoundLibrary"
        private const val CUSTOM_DIR = "sounds"
        /**
         * This shares its name with CUSTOM_DIR but sits under cacheDir, not filesDir.
         */
        private const val BUILT_IN_DIR = "sounds" // cacheDir/sounds
        private const val PARTIAL_SUFFIX = ".partial"
        /**
         * This is 41,943,040 bytes.
         */
        const val MAX_SOUND_BYTES = 40L * 1024 * 1024
        private const val MAX_NAME_CHARS = 80
        private val UNSAFE_NAME = Regex("""[/\\:*?"<>|'`$\u0000-\u001f]""")

        /**
         * Example: "my_song.mp3" becomes "my song". ".mp3" would be empty, so the full file name
         * is returned instead.
         */
        internal fun titleOf(fileName: String): String =
            fileName.substringBeforeLast('.').replace('_', ' ').trim().ifEmpty { fileName }

        /**
         * takeLast keeps the end of the name, so the extension survives truncation. Example:
         * "../a:b.wav" becomes ".._a_b.wav", and trimStart then turns it into "_a_b.wav".
         */
        internal fun safeName(name: String): String =
            UNSAFE_NAME.replace(name, "_")
                .trim()
                .takeLast(MAX_NAME_CHARS)
                .trimStart('.')
                .ifBlank { "sound" }
    }
}
