package com.welriro.wolfos.data.files

import android.content.Context
import com.welriro.wolfos.data.privilege.PrivilegedShell
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The file explorer's read path. Listings, previews and staged copies all go through
 * the privileged shell.
 */
class FilesRepository(
    private val context: Context,
    private val privilege: PrivilegedShell,
) {

    /**
     * List `path`. A name listing is joined by name with a long listing of the same
     * directory for size, modification time and link targets.
     *
     * Sorted directories first, then by name.
     */
    suspend fun list(path: String): ListingResult = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext ListingResult.NotConnected
        val dir = normalize(path)
        val names = privilege.exec("ls -1aF " + quote(asDir(dir)))
            ?: return@withContext ListingResult.Error("Could not read $dir")
        if (!names.success) return@withContext ListingResult.Error(cleanError(names.output, dir))
        val stats = readStats(dir)
        ListingResult.Success(
            names.output.lineSequence()
                .mapNotNull { parseNameLine(it, dir, stats) }
                .distinctBy { it.path }
                .sortedWith(ENTRY_ORDER)
                .toList(),
        )
    }

    /**
     * Preview of a text file. At most [PREVIEW_MAX_BYTES] are read; content carrying a
     * NUL byte is reported as [PreviewResult.Binary].
     */
    suspend fun preview(entry: FileEntry): PreviewResult = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext PreviewResult.NotConnected
        if (entry.type != EntryType.FILE) return@withContext PreviewResult.Binary
        val declared = entry.size
        val head = privilege.exec("head -c $PREVIEW_MAX_BYTES ${quote(entry.path)}")
            ?: return@withContext PreviewResult.Error("Could not read ${entry.name}")
        if (!head.success) return@withContext PreviewResult.Error(cleanError(head.output, entry.path))
        val content = head.output
        if (content.isEmpty()) return@withContext PreviewResult.Text("", truncated = false)
        if (content.contains('\u0000')) return@withContext PreviewResult.Binary
        PreviewResult.Text(
            text = content,
            truncated = content.toByteArray().size.toLong() >= PREVIEW_MAX_BYTES.toLong() ||
                (declared != null && declared > content.toByteArray().size.toLong()),
        )
    }

    /**
     * Make a file readable for the app. A directly readable file is used as is; anything
     * else is streamed through the shell into the app's cache. A cached copy whose length
     * already matches the entry's size is reused.
     */
    suspend fun stage(
        entry: FileEntry,
        onProgress: (bytesCopied: Long) -> Unit = {},
    ): StageResult = withContext(Dispatchers.IO) {
        val direct = File(entry.path)
        if (direct.isFile && direct.canRead()) return@withContext StageResult.Ready(direct)
        if (!privilege.isConnected) return@withContext StageResult.NotConnected
        val declared = entry.size
        if (declared != null && declared > STAGE_MAX_BYTES) {
            return@withContext StageResult.TooLarge(declared)
        }
        val target = File(stagingDir(), stagedName(entry))
        if (declared != null && declared > 0 && target.length() == declared) {
            onProgress(declared)
            return@withContext StageResult.Ready(target)
        }
        copy(entry, target, onProgress)
    }

    /** Streams the shell's output into `target`; anything but success deletes the partial copy. */
    private suspend fun copy(
        entry: FileEntry,
        target: File,
        onProgress: (Long) -> Unit,
    ): StageResult = suspendCancellableCoroutine { continuation ->
        val out = runCatching { target.outputStream() }.getOrElse {
            continuation.resume(StageResult.Error("Cannot write ${target.name}"))
            return@suspendCancellableCoroutine
        }
        var copied = 0L
        val finished = AtomicBoolean(false)
        fun finish(result: StageResult) {
            if (finished.compareAndSet(false, true)) {
                runCatching { out.close() }
                if (result !is StageResult.Ready) target.delete()
                if (continuation.isActive) continuation.resume(result)
            }
        }
        val stream = privilege.streamShell(
            command = "cat " + quote(entry.path),
            onStdout = { bytes ->
                val written = runCatching { out.write(bytes) }.isSuccess
                if (written) {
                    copied += bytes.size
                    onProgress(copied)
                } else {
                    finish(StageResult.Error("Cannot write ${target.name}"))
                }
            },
            onExit = {
                // Nothing copied is only a success for a file known to be empty, and fewer
                // bytes than its listed size is a read cut short.
                if (copied <= 0L && entry.size != 0L || copied < (entry.size ?: 0L)) {
                    finish(StageResult.Error("Could not read ${entry.name}"))
                } else {
                    prune()
                    finish(StageResult.Ready(target))
                }
            },
        ) ?: return@suspendCancellableCoroutine finish(StageResult.Error("Could not read ${entry.name}"))
        continuation.invokeOnCancellation {
            runCatching { stream.close() }
            finish(StageResult.Error("Cancelled"))
        }
    }

    private fun stagingDir(): File = File(context.cacheDir, STAGING_DIR).apply { mkdirs() }

    /** Name of a staged copy, built from the path's hash and a sanitized, capped tail of the name. */
    private fun stagedName(entry: FileEntry): String {
        val safe = entry.name.replace(UNSAFE_NAME, "_").takeLast(MAX_NAME_CHARS)
        return String.format("%08x_%s", entry.path.hashCode(), safe)
    }

    /** Keeps only the newest [STAGED_KEPT] staged copies. */
    private fun prune() {
        val files = stagingDir().listFiles()?.sortedByDescending { it.lastModified() } ?: return
        files.drop(STAGED_KEPT).forEach { runCatching { it.delete() } }
    }

    fun parentOf(path: String): String {
        val clean = normalize(path)
        if (clean == ROOT) return ROOT
        val cut = clean.trimEnd('/').lastIndexOf('/')
        return if (cut <= 0) ROOT else clean.substring(0, cut)
    }

    /** Path segments for a breadcrumb ("/", then each ancestor). */
    fun segmentsOf(path: String): List<PathSegment> {
        val clean = normalize(path)
        if (clean == ROOT) return listOf(PathSegment(ROOT, ROOT))
        val out = ArrayList<PathSegment>()
        out.add(PathSegment(ROOT, ROOT))
        var cumulative = ""
        for (name in clean.trim('/').split('/')) {
            cumulative += "/$name"
            out.add(PathSegment(name, cumulative))
        }
        return out
    }

    // ── Internals ────────────────────────────────────────────────────────────

    /** Parse one line of the name listing into an entry (null for `.`/`..`/blank). */
    private fun parseNameLine(line: String, dir: String, stats: Map<String, Stat>): FileEntry? {
        val raw = line.trimEnd('\r')
        if (raw.isEmpty()) return null
        val type = when (raw.lastOrNull()) {
            '/' -> EntryType.DIRECTORY
            '@' -> EntryType.SYMLINK
            else -> EntryType.FILE
        }
        val name = if (raw.last() in CLASSIFIERS) raw.dropLast(1) else raw
        if (name.isEmpty() || name == "." || name == "..") return null
        val stat = stats[name]
        return FileEntry(
            name = name,
            path = join(dir, name),
            type = type,
            size = if (type == EntryType.DIRECTORY) null else stat?.size,
            modified = stat?.modified,
            linkTarget = stat?.target,
        )
    }

    /**
     * Long-listing stats for one directory, keyed by the trailing name. The time column
     * is found by shape rather than by field position; size and date sit just before it.
     * Rows that do not parse leave their entry without stats.
     */
    private fun readStats(dir: String): Map<String, Stat> {
        val result = privilege.exec("ls -la " + quote(asDir(dir))) ?: return emptyMap()
        if (!result.success) return emptyMap()
        val stats = HashMap<String, Stat>()
        for (line in result.output.lineSequence()) {
            val row = line.trim()
            if (row.isEmpty() || row.startsWith("total ")) continue
            val cols = WHITESPACE.split(row)
            val anchor = cols.indexOfFirst { TIME.matches(it) }
            if (anchor < 2 || anchor + 1 >= cols.size) continue
            val size = cols.getOrNull(anchor - 2)?.toLongOrNull()
            val modified = cols.getOrNull(anchor - 1)?.let { "$it ${cols[anchor]}" }
            val rest = cols.subList(anchor + 1, cols.size).joinToString(" ")
            // Link rows carry the target as `name -> target`.
            val target = null
            val (entryName, linkTarget) = if (cols[0].startsWith("l")) {
                val arrow = rest.indexOf(" -> ")
                if (arrow >= 0) rest.substring(0, arrow) to rest.substring(arrow + 4) else rest to null
            } else rest to target
            if (entryName.isNotEmpty()) stats[entryName] = Stat(size, modified, linkTarget)
        }
        return stats
    }

    private data class Stat(val size: Long?, val modified: String?, val target: String?)

    data class PathSegment(val name: String, val path: String)

    private fun join(dir: String, name: String): String =
        if (dir == ROOT) "$ROOT$name" else "$dir/$name"

    private fun asDir(dir: String): String = if (dir == ROOT) ROOT else "$dir/"

    private fun normalize(path: String): String {
        val trimmed = path.trim()
        if (trimmed.isEmpty()) return ROOT
        val withRoot = if (trimmed == ROOT) trimmed else trimmed.trimEnd('/')
        return withRoot.ifEmpty { ROOT }
    }

    private fun cleanError(output: String, path: String): String {
        val line = output.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }
            ?: return "Cannot open $path"
        return line.substringAfter(": ").ifEmpty { line }
    }

    /** Single-quote a path for the shell. */
    private fun quote(path: String): String = "'${path.replace("'", "'\\''")}'"

    companion object {
        private const val CLASSIFIERS = "/@*|="

        const val DEFAULT_PATH = "/sdcard"
        const val ROOT = "/"

        /** Text-preview read cap. */
        const val PREVIEW_MAX_BYTES = 128 * 1024

        /** Largest file the app will pull through the shell into its cache. */
        const val STAGE_MAX_BYTES = 256L * 1024 * 1024

        private const val STAGING_DIR = "opened-files"

        /** Newest staged copies kept. */
        private const val STAGED_KEPT = 5

        private const val MAX_NAME_CHARS = 64

        private val UNSAFE_NAME = Regex("[^A-Za-z0-9._-]")

        private val WHITESPACE = Regex("\\s+")
        private val TIME = Regex("\\d{1,2}:\\d{2}")

        /** Directories first, then case-insensitive by name. */
        private val ENTRY_ORDER: Comparator<FileEntry> =
            compareByDescending<FileEntry> { it.isNavigable }
                .thenComparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
    }
}
