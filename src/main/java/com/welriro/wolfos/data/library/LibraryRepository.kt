/*
 * Turns library server JSON (counts, paged listings, wallpaper and app rows) into model objects,
 * sorts fetch failures into offline or unavailable, and downloads files with optional resume and
 * SHA-256 checking. parsePage takes a row parser such as the JSONArray overloads of
 * parseWallpapers or parseApps, while text and count turn absent, JSON-null or unusable fields
 * into null. fetchInto streams the body to disk, then checks it with sha256Matches; it hashes
 * fresh downloads while copying and re-reads resumed files through sha256Of.
 */
package com.welriro.wolfos.data.library

import android.util.Log
import com.welriro.wolfos.core.model.LibraryApp
import com.welriro.wolfos.core.model.LibraryWallpaper
import com.welriro.wolfos.core.model.WallpaperKind
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

/** Reads `{"count"|"total":…,"images":…,"videos":…}`; null when the body has no usable total. */
fun parseCounts(body: String): LibraryCounts? = runCatching {
    val trimmed = body.trimStart()
    // A body that is not an object, such as an array or an HTML page, yields null; a malformed
    // object throws inside runCatching and also yields null.
    if (!trimmed.startsWith("{")) return@runCatching null
    val json = JSONObject(trimmed)
    // "count" wins over "total". For example, {"total":5,"images":-1} gives total 5 and images
    // null.
    LibraryCounts(
        total = json.count("count") ?: json.count("total") ?: return@runCatching null,
        images = json.count("images"),
        videos = json.count("videos"),
    )
}.getOrNull()

private fun JSONObject.count(name: String): Int? {
    if (isNull(name)) return null
    // Negative values, and values org.json cannot read as an int, fall to the -1 default and
    // become null.
    return optInt(name, -1).takeIf { it >= 0 }
}

/** Maps a fetch failure to a [LibraryFailure]; anything unrecognized is UNAVAILABLE. */
fun failureReason(failure: Throwable): LibraryFailure = when (failure) {
    is UnknownHostException,
    is ConnectException,
    is NoRouteToHostException,
    is SocketTimeoutException,
    is SSLException -> LibraryFailure.OFFLINE
    else -> LibraryFailure.UNAVAILABLE
}

/**
 * Cursor pagination reads `{"items":[…],"nextCursor":…}`; a bare array (no
 * cursor) is accepted too.
 */
fun <T> parsePage(body: String, rows: (JSONArray) -> List<T>): LibraryPage<T> {
    val trimmed = body.trimStart()
    // A bare array is the whole listing, so it forms a single page with no cursor.
    if (trimmed.startsWith("[")) {
        return LibraryPage(rows(JSONArray(trimmed)), nextCursor = null)
    }
    // An empty or non-JSON body gives an empty final page rather than an exception.
    if (!trimmed.startsWith("{")) return LibraryPage(emptyList(), nextCursor = null)

    // Unlike parseCounts, a malformed object body throws here.
    val json = JSONObject(trimmed)
    // A missing or non-array "items" gives an empty list.
    val items = json.optJSONArray("items")?.let(rows).orEmpty()
    return LibraryPage(items, json.text("nextCursor"))
}

/** Rows without a name and download url are dropped; throws on a non-array body. */
fun parseWallpapers(body: String): List<LibraryWallpaper> =
    parseWallpapers(JSONArray(body))

fun parseWallpapers(rows: JSONArray): List<LibraryWallpaper> =
    (0 until rows.length()).mapNotNull { i ->
        val row = rows.optJSONObject(i) ?: return@mapNotNull null
        // A row without a usable name or url is skipped. The id falls back to the url, any kind
        // other than "video" is an image, and a missing or zero size becomes null.
        val name = row.text("name") ?: return@mapNotNull null
        val url = row.text("url") ?: return@mapNotNull null
        LibraryWallpaper(
            id = row.text("id") ?: url,
            name = name,
            kind = if (row.text("kind") == "video") WallpaperKind.VIDEO else WallpaperKind.IMAGE,
            url = url,
            thumbUrl = row.text("thumb_url"),
            sizeBytes = row.optLong("size_bytes").takeIf { it > 0 },
            sha256 = row.text("sha256"),
        )
    }

/**
 * Streams [url] to [target], reporting progress in 0f..1f. Cancelling the
 * coroutine stops the copy; with [resume] an existing partial [target]
 * continues via an HTTP Range request, and an interrupted plain download
 * drops its partial bytes. [expectedSize] is the fallback total when the
 * server sends no content length. Null on failure.
 */
suspend fun fetchInto(
    target: File,
    url: String,
    resume: Boolean,
    expectedSize: Long?,
    expectedSha256: String?,
    onProgress: (Float) -> Unit,
): File? {
    // A partial file counts only when resuming and it is non-empty. Otherwise any leftover file is
    // removed so the copy starts from nothing.
    var have = if (resume && target.isFile) target.length() else 0L
    if (have == 0L) target.delete()
    return runCatching {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
            // Asks for the bytes from offset have to the end.
            if (have > 0L) setRequestProperty("Range", "bytes=$have-")
        }
        try {
            // A non-2xx status returns null without deleting, so a resumed partial file survives.
            if (connection.responseCode !in 200..299) {
                Log.w(DOWNLOAD_TAG, "download failed ${connection.responseCode} for $url")
                return@runCatching null
            }
            // A 200 to a resume request ignores the range: restart cleanly.
            val resumed = have > 0L && connection.responseCode == 206
            // Without a 206, counting starts from zero and the file is opened without append,
            // which overwrites it.
            if (!resumed) have = 0L
            val contentLength = connection.contentLengthLong.takeIf { it > 0 }
            // With have=1000 and a 206 length of 500, total is 1500. With no length, total is
            // expectedSize, else -1, which turns off progress.
            val total = contentLength?.plus(have) ?: expectedSize ?: -1L
            // Only a download written from byte zero can be hashed as it streams.
            val digest = if (resumed) null else MessageDigest.getInstance("SHA-256")
            var written = have
            connection.inputStream.use { input ->
                FileOutputStream(target, resumed).use { output ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
                    while (true) {
                        // Cancellation is checked between chunks, so a blocked read waits for the
                        // read timeout first.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        // A read of -1 marks the end of the stream.
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        digest?.update(buffer, 0, read)
                        written += read
                        if (total > 0) {
                            // coerceIn keeps progress within 0..1 if more bytes arrive than total
                            // predicted.
                            onProgress((written.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            // A resumed file is only partly in hand; hash it end to end.
            val actualSha256 = digest?.digest() ?: sha256Of(target)
            // On a mismatch the file is deleted, so even a resumed download restarts next time.
            if (sha256Matches(expectedSha256, actualSha256)) {
                target
            } else {
                Log.w(DOWNLOAD_TAG, "download of $url does not match its SHA-256; discarded")
                target.delete()
                null
            }
        } finally {
            // Runs on every path, including the early null return.
            connection.disconnect()
        }
    }.getOrElse { failure ->
        if (failure is CancellationException) throw failure
        // Other errors, such as I/O, a bad URL or a non-HTTP connection, are logged and the target
        // is deleted.
        Log.w(DOWNLOAD_TAG, "download failed: ${failure.message}")
        target.delete()
        null
    }
}

/**
 * Hashes the whole file from its first byte.
 */
private fun sha256Of(file: File): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest()
}

fun sha256Matches(expected: String?, actual: ByteArray): Boolean {
    // With no expected hash, any content is accepted.
    if (expected.isNullOrBlank()) return true
    // Gives lowercase two-digit hex per byte, so byte 0xAB becomes "ab". The expected value is
    // trimmed and lowercased to match.
    val hex = actual.joinToString("") { "%02x".format(it) }
    return hex == expected.trim().lowercase()
}

/** Rows without a name and apk url are dropped; throws on a non-array body. */
fun parseApps(body: String): List<LibraryApp> = parseApps(JSONArray(body))

fun parseApps(rows: JSONArray): List<LibraryApp> =
    (0 until rows.length()).mapNotNull { i ->
        val row = rows.optJSONObject(i) ?: return@mapNotNull null
        // Same rules as wallpapers, with apk_url as the required link and id fallback. A
        // version_code of zero or less becomes null.
        val name = row.text("name") ?: return@mapNotNull null
        val apkUrl = row.text("apk_url") ?: return@mapNotNull null
        LibraryApp(
            id = row.text("id") ?: apkUrl,
            name = name,
            packageName = row.text("package_name"),
            versionName = row.text("version_name"),
            category = row.text("category"),
            sizeBytes = row.optLong("size_bytes").takeIf { it > 0 },
            iconUrl = row.text("icon_url"),
            apkUrl = apkUrl,
            description = row.text("description"),
            versionCode = row.optLong("version_code").takeIf { it > 0 },
            sha256 = row.text("sha256"),
        )
    }

/** A present, non-blank field ("null" is what org.json prints for JSON null). */
private fun JSONObject.text(name: String): String? {
    // isNull covers both an absent key and JSON null. optString gives non-string values, such as
    // numbers, in their text form.
    if (isNull(name)) return null
    return optString(name).takeIf { it.isNotBlank() && it != "null" }
}

private const val DOWNLOAD_TAG = "LibraryDownload"

/**
 * Used for each network read and for each chunk when hashing from disk.
 */
private const val DOWNLOAD_BUFFER_BYTES = 128 * 1024

/**
 * Timeouts are in milliseconds and apply to each connection.
 */
private const val CONNECT_TIMEOUT_MS = 10_000

private const val READ_TIMEOUT_MS = 20_000
