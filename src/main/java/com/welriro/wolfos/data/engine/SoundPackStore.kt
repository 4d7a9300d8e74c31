/*
 * Keeps one engine sound pack per profile in app storage and turns its loops into playable PCM. An
 * import gathers the picked audio files and zip entries in one scratch folder, which every import
 * wipes first. It reads an rpm from each file name and drops any loop that fails a decode check.
 * It then writes a JSON manifest and renames the scratch folder into the profile's place. list
 * reads only the manifests, while load decodes every listed loop to mono 16-bit samples, so it is
 * the costly call.
 */
package com.welriro.wolfos.data.engine

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Imported engine sound packs: each profile's loops live under engine_packs/<profile id>
 * next to a pack.json manifest naming every loop's file, rpm and load flag.
 */
class SoundPackStore(private val context: Context) {

    /**
     * Each pack is a subfolder named by safeName of the profile id.
     */
    private val root = File(context.filesDir, "engine_packs")

    /**
     * Folders whose manifest is missing, unparsable or lists no loops are left out. The keys are
     * folder names, meaning sanitised ids.
     */
    fun list(): Map<String, PackInfo> =
        (root.listFiles() ?: emptyArray()).filter { it.isDirectory }
            .mapNotNull { dir -> readManifest(dir)?.let { dir.name to it.info } }
            .toMap()

    /**
     * Import audio files or zips as the pack of [profile], replacing any earlier one. Loops
     * that don't decode are dropped and counted in the result.
     */
    suspend fun import(profile: EngineProfile, uris: List<Uri>): PackImport =
        withContext(Dispatchers.IO) {
            // Wiping first keeps leftovers from an interrupted import out. The folder also acts as
            // the duplicate check, since exists() is tested against it.
            val staging = File(root, ".staging").apply {
                deleteRecursively()
                mkdirs()
            }
            try {
                // Only the first zip's name, minus its extension, is kept as a candidate pack
                // name.
                var zipStem: String? = null
                val files = mutableListOf<File>()
                for (uri in uris) {
                    // A uri whose name can't be resolved is skipped entirely, because the name
                    // decides whether it is a zip or audio.
                    val name = displayName(uri) ?: continue
                    when {
                        name.endsWith(".zip", ignoreCase = true) -> {
                            if (zipStem == null) zipStem = name.substringBeforeLast('.')
                            files += unzipAudio(uri, staging)
                        }
                        // A name already staged is skipped, so no file is listed twice.
                        PackFileName.isAudio(name) -> staging.resolve(safeName(name))
                            .takeIf { !it.exists() }
                            ?.let { copyIn(uri, it) }
                            ?.let(files::add)
                    }
                    // The limit is checked after each picked item, so reaching it stops any
                    // further picks.
                    if (files.size >= MAX_LOOPS) break
                }
                if (files.isEmpty()) return@withContext PackImport.NoAudio

                // Files whose names yield no rpm are dropped here. Their count still shows up
                // later in the dropped number.
                val parsed = files.mapNotNull { f ->
                    PackFileName.parse(f.name, profile.idleRpm)
                        ?.let { (rpm, onLoad) -> Entry(f.name, rpm, onLoad) }
                }
                // A single loop with no revs in its name is placed in the working band.
                val entries = parsed.ifEmpty {
                    // This applies only when exactly one file was staged and its name gave no rpm.
                    // With a 6000 redline, the loop sits at 2400 rpm and plays under load.
                    if (files.size == 1) listOf(Entry(files[0].name, profile.redlineRpm * LONE_LOOP_AT, true))
                    else emptyList()
                }
                // Several files were staged, but none had revs in its name.
                if (entries.isEmpty()) return@withContext PackImport.NoRevsInNames

                // Verify the whole set (off the main thread) before anything claims to exist.
                val verified = entries.filter { e -> decode(staging.resolve(e.file)) != null }
                // Every named loop failed to decode, or was shorter than a quarter second.
                if (verified.isEmpty()) return@withContext PackImport.Undecodable
                // The name comes from the first zip's stem, else the shared stem of the kept
                // files, else the profile name. For example, idle-1000.ogg and idle-3000.ogg give
                // "idle".
                val name = zipStem ?: commonStem(verified.map(Entry::file)) ?: profile.name
                writeManifest(staging, name, verified)

                val target = File(root, safeName(profile.id))
                // The earlier pack is deleted first so the staging folder can be renamed onto its
                // path.
                target.deleteRecursively()
                if (!staging.renameTo(target)) return@withContext PackImport.Undecodable
                // The result is re-read from the target so it matches what list() reports. The
                // dropped count is staged files minus verified loops.
                readManifest(target)?.info?.let { PackImport.Added(it, files.size - verified.size) }
                    ?: PackImport.Undecodable
            } finally {
                // After a successful rename the staging path no longer exists, so this only clears
                // failed or aborted imports.
                staging.deleteRecursively()
            }
        }

    suspend fun load(profileId: String): SoundPack? = withContext(Dispatchers.IO) {
        val dir = File(root, safeName(profileId))
        // A missing or empty manifest means no pack.
        val manifest = readManifest(dir) ?: return@withContext null
        val loops = manifest.entries.mapNotNull { e ->
            val decoded = decode(File(dir, e.file)) ?: return@mapNotNull null
            PackLoop(e.rpm, e.onLoad, decoded.first, decoded.second, SoundPackVoice.normalise(decoded.first))
        }
        // A pack whose loops all fail to decode loads as null.
        if (loops.isEmpty()) null else SoundPack(profileId, manifest.info.name, loops)
    }

    fun remove(profileId: String) {
        // The same safeName mapping as import is used, so the same folder is hit.
        File(root, safeName(profileId)).deleteRecursively()
    }

    // --- decode + staging --------------------------------------------------

    /** Copies one picked file to [target]; null when it can't be read or is too large. */
    private fun copyIn(uri: Uri, target: File): File? = runCatching {
        // A null stream from the resolver returns null from copyIn. A read or size failure is
        // caught by runCatching, and its partial file is left for the staging wipe.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { copyLimited(input, it) }
        } ?: return null
        target
    }.getOrNull()

    /**
     * Any error reading the zip discards its whole list of entries and returns empty after
     * logging.
     */
    private fun unzipAudio(uri: Uri, into: File): List<File> = runCatching {
        val out = mutableListOf<File>()
        context.contentResolver.openInputStream(uri)?.use { raw ->
            ZipInputStream(raw).use { zip ->
                while (out.size < MAX_LOOPS) {
                    val e = zip.nextEntry ?: break
                    // Folder paths inside the zip are stripped, so nested entries flatten. A later
                    // entry with an already staged name is skipped.
                    val entryName = e.name.substringAfterLast('/')
                    // Folders, dot-files, non-audio entries and names already staged are skipped.
                    val f = into.resolve(safeName(entryName))
                    if (!e.isDirectory && !entryName.startsWith(".") &&
                        PackFileName.isAudio(entryName) && !f.exists()
                    ) {
                        // An oversized entry is dropped on its own; the zip's other loops stay.
                        val copied = runCatching { f.outputStream().use { copyLimited(zip, it) } }
                        // The partial file is deleted so it is neither listed nor blocks a later
                        // entry with the same name.
                        if (copied.isSuccess) out += f else f.delete()
                    }
                }
            }
        }
        out
    }.getOrElse {
        Log.w(TAG, "could not read the zip", it)
        emptyList()
    }

    private fun displayName(uri: Uri): String? = runCatching {
        // The provider's display name is used when available. If the query throws or gives no row,
        // the uri's last path segment is used.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/')

    // --- manifest -----------------------------------------------------------

    private fun writeManifest(dir: File, name: String, entries: List<Entry>) {
        val arr = JSONArray()
        // The keys are file, rpm and on, which readManifest reads back.
        entries.forEach { arr.put(JSONObject().put("file", it.file).put("rpm", it.rpm).put("on", it.onLoad)) }
        dir.resolve(MANIFEST).writeText(JSONObject().put("name", name).put("loops", arr).toString())
    }

    /**
     * Bad JSON or a missing file, loops, file or rpm key yields null.
     */
    private fun readManifest(dir: File): Manifest? = runCatching {
        val json = JSONObject(dir.resolve(MANIFEST).readText())
        val arr = json.getJSONArray("loops")
        val entries = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // A missing "on" flag counts as a load loop.
            Entry(o.getString("file"), o.getDouble("rpm").toFloat(), o.optBoolean("on", true))
        }
        // A manifest with no loops is treated as no pack.
        if (entries.isEmpty()) return@runCatching null
        // A manifest without a name falls back to the folder name.
        val name = json.optString("name", dir.name)
        Manifest(
            info = PackInfo(
                name = name,
                loops = entries.size,
                minRpm = entries.minOf(Entry::rpm).toInt(),
                maxRpm = entries.maxOf(Entry::rpm).toInt(),
            ),
            entries = entries,
        )
    }.getOrNull()

    /**
     * Copies in 64 KiB chunks. It throws once the running total passes 24 MiB, having written
     * everything before that chunk.
     */
    private fun copyLimited(input: InputStream, output: OutputStream) {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total > MAX_FILE_BYTES) throw IllegalStateException("recording too large")
            output.write(buf, 0, n)
        }
    }

    private data class Entry(val file: String, val rpm: Float, val onLoad: Boolean)
    private class Manifest(val info: PackInfo, val entries: List<Entry>)

    companion object {
        private const val TAG = "SoundPackStore"
        private const val MANIFEST = "pack.json"
        private const val MAX_LOOPS = 16
        private const val MAX_SECONDS = 12
        private const val MAX_FILE_BYTES = 24L * 1024 * 1024
        private const val TIMEOUT_US = 10_000L
        /**
         * Each poll waits up to TIMEOUT_US for output, so 300 empty polls in a row end a decode
         * that stalls.
         */
        private const val MAX_QUIET_POLLS = 300
        /** Fraction of the redline a single unlabeled loop is placed at. */
        private const val LONE_LOOP_AT = 0.4f

        /**
         * Characters outside letters, digits, dot, underscore, space and hyphen become
         * underscores, so "My Car!" gives "My Car_". Names are cut to 80 characters, and a blank
         * result becomes "pack".
         */
        private fun safeName(name: String) =
            name.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(80).ifBlank { "pack" }

        /** The longest common prefix of the file stems, cut before its first digit — the "<name>" in "<name>-3500".
         *  Null when the stems share almost nothing. */
        internal fun commonStem(files: List<String>): String? {
            val stems = files.map { it.substringBeforeLast('.') }
            var prefix = stems.firstOrNull() ?: return null
            // The prefix shrinks against each stem, keeping the first stem's letter case.
            for (s in stems.drop(1)) prefix = prefix.commonPrefixWith(s, ignoreCase = true)
            // A digit inside the name also cuts it, so "V8-1000" with "V8-3000" gives "V", which
            // the length check then rejects.
            prefix = prefix.takeWhile { !it.isDigit() }.trim(' ', '_', '-', '.')
            return prefix.takeIf { it.length >= 2 }
        }

        /**
         * Decode one audio file to mono 16-bit PCM at its own rate, averaging the decoder's
         * channels and keeping at most MAX_SECONDS of it.
         */
        internal fun decode(file: File): Pair<ShortArray, Int>? {
            val extractor = MediaExtractor()
            var codec: MediaCodec? = null
            return try {
                extractor.setDataSource(file.path)
                // The first track with an audio MIME type is decoded, and a file without one
                // yields null.
                val track = (0 until extractor.trackCount).firstOrNull { i ->
                    extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                } ?: return null
                extractor.selectTrack(track)
                val inputFormat = extractor.getTrackFormat(track)
                var rate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channels = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                var floatOut = false
                // The MIME type is known to be present because the track was chosen on it.
                codec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME)!!)
                codec.configure(inputFormat, null, null, 0)
                codec.start()

                // The buffer starts at four seconds of samples and doubles when full.
                var pcm = ShortArray(rate * 4)
                var samples = 0
                val info = MediaCodec.BufferInfo()
                var sawInputEos = false
                var quiet = 0

                while (true) {
                    // Input is fed until the extractor reports a negative size. Then one empty
                    // end-of-stream buffer is queued and feeding stops.
                    if (!sawInputEos) {
                        val inIdx = codec.dequeueInputBuffer(TIMEOUT_US)
                        if (inIdx >= 0) {
                            val buffer = codec.getInputBuffer(inIdx)!!
                            val size = extractor.readSampleData(buffer, 0)
                            if (size < 0) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInputEos = true
                            } else {
                                codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val idx = codec.dequeueOutputBuffer(info, TIMEOUT_US)
                    when {
                        // The decoder's real output rate, channel count and sample encoding
                        // replace the container's values. The defaults assume 16-bit output.
                        idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val out = codec.outputFormat
                            rate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                            floatOut = out.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                                out.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                        }
                        // This counts consecutive polls with no output, and it is reset after
                        // every output buffer.
                        idx < 0 -> if (++quiet > MAX_QUIET_POLLS) break
                        else -> {
                            val out: ByteBuffer = codec.getOutputBuffer(idx)!!
                                .order(ByteOrder.nativeOrder())
                            out.position(info.offset)
                            out.limit(info.offset + info.size)
                            // The cap uses the current rate, so 44100 Hz allows 529200 mono
                            // samples.
                            val cap = rate * MAX_SECONDS
                            if (floatOut) {
                                val f = out.asFloatBuffer()
                                while (f.remaining() >= channels && samples < cap) {
                                    var sum = 0f
                                    repeat(channels) { sum += f.get() }
                                    // Float samples are averaged, scaled by 32767 and then clamped
                                    // to the short range.
                                    val v = (sum / channels) * Short.MAX_VALUE
                                    if (samples == pcm.size) pcm = pcm.copyOf(pcm.size * 2)
                                    pcm[samples++] = v.toInt().coerceIn(-32768, 32767).toShort()
                                }
                            } else {
                                val s = out.asShortBuffer()
                                while (s.remaining() >= channels && samples < cap) {
                                    var sum = 0
                                    repeat(channels) { sum += s.get() }
                                    if (samples == pcm.size) pcm = pcm.copyOf(pcm.size * 2)
                                    // Integer averaging truncates toward zero, so channels of 3
                                    // and -4 give 0.
                                    pcm[samples++] = (sum / channels).toShort()
                                }
                            }
                            codec.releaseOutputBuffer(idx, false)
                            // Decoding ends at end of stream or once the sample cap is reached.
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0 || samples >= cap) break
                            quiet = 0
                        }
                    }
                }
                // Under a quarter second is not an engine, it is a click.
                if (samples < rate / 4) null else pcm.copyOf(samples) to rate
            } catch (t: Throwable) {
                Log.w(TAG, "could not decode ${file.name}", t)
                null
            } finally {
                // Failures in stop or release are ignored so the extractor is still released.
                codec?.runCatching { stop() }
                codec?.runCatching { release() }
                extractor.release()
            }
        }
    }
}
