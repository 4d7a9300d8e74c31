package com.welriro.wolfos.data.library

import android.content.Context
import android.util.Log
import com.welriro.wolfos.data.web.WolfosSite
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the wallpaper and app catalogue from the site's public
 * `/api/v1/library/` API, and downloads the chosen item's binary into the
 * app cache (or a caller-given directory).
 *
 * The catalogue is read page by page: [wallpapers] and [apps] fetch a page,
 * the result's next cursor carries the continuation, and [appCount] /
 * [wallpaperCounts] read the count endpoints.
 */
class LibraryRepository(
    private val context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val baseUrl: String = WolfosSite.base,
) {
    /** True once a site base URL is configured for this build. */
    val configured: Boolean get() = baseUrl.isNotBlank()

    /** One page of the wallpaper catalogue. */
    suspend fun wallpapers(cursor: String? = null, limit: Int = PAGE_SIZE): WallpaperLibraryResult =
        when (val outcome = read("wallpapers", cursor, limit)) {
            is Rows.Failed -> when (val result = outcome.result) {
                LibraryResult.NotConfigured -> WallpaperLibraryResult.NotConfigured
                is LibraryResult.Error -> WallpaperLibraryResult.Error(result.reason)
                is LibraryResult.Success -> WallpaperLibraryResult.Success(emptyList())
            }
            is Rows.Read -> runCatching { parsePage(outcome.body, ::parseWallpapers) }
                .fold(
                    { WallpaperLibraryResult.Success(it.items, it.nextCursor) },
                    { WallpaperLibraryResult.Error(failureReason(it)) },
                )
        }

    /** One page of the app catalogue. */
    suspend fun apps(cursor: String? = null, limit: Int = PAGE_SIZE): LibraryResult =
        when (val outcome = read("apps", cursor, limit)) {
            is Rows.Failed -> outcome.result
            is Rows.Read -> runCatching { parsePage(outcome.body, ::parseApps) }
                .fold(
                    { LibraryResult.Success(it.items, it.nextCursor) },
                    { LibraryResult.Error(failureReason(it)) },
                )
        }

    /**
     * The total app count, or null when it can't be had. Reads the count
     * endpoint, which carries no row payload.
     */
    suspend fun appCount(): Int? = countsOf("apps")?.total

    /** The wallpaper tallies, or null when they can't be had. */
    suspend fun wallpaperCounts(): LibraryCounts? = countsOf("wallpapers")

    /**
     * Every failure, including an unconfigured build, collapses to null here, so callers can't
     * tell why the counts are missing.
     */
    private suspend fun countsOf(of: String): LibraryCounts? = when (val outcome = get("$of/count")) {
        is Rows.Failed -> null
        is Rows.Read -> parseCounts(outcome.body)
    }

    private suspend fun read(from: String, cursor: String?, limit: Int): Rows {
        // With limit 24 and cursor "a/b" this builds "limit=24&cursor=a%2Fb", so the request path
        // becomes "wallpapers?limit=24&cursor=a%2Fb".
        val query = buildString {
            append("limit=").append(limit)
            // Cursors are opaque; encode them so they survive the query string.
            cursor?.let { append("&cursor=").append(URLEncoder.encode(it, "UTF-8")) }
        }
        return get("$from?$query")
    }

    /**
     * One GET against the catalogue, answered as the raw JSON body or a
     * ready-made non-success result. The connection is handled through
     * [use], so every exit runs the disconnect.
     */
    private suspend fun get(path: String): Rows = withContext(ioDispatcher) {
        // An unconfigured build returns before any URL is built or any connection is opened.
        if (!configured) return@withContext Rows.Failed(LibraryResult.NotConfigured)

        val url = "$baseUrl/api/v1/library/$path"
        Log.d(TAG, "reading catalogue: $url")
        runCatching {
            (URL(url).openConnection() as HttpURLConnection).use { connection ->
                connection.requestMethod = "GET"
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.setRequestProperty("Accept", "application/json")

                // Reading responseCode sends the request. Any non-2xx status becomes UNAVAILABLE,
                // and the error body is read only for the log.
                if (connection.responseCode !in 200..299) {
                    // errorStream can be null when the server sent no body, so the detail falls
                    // back to an empty string.
                    val detail = connection.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                    Log.w(TAG, "catalogue read [$url] failed ${connection.responseCode}: ${detail.take(ERROR_DETAIL_CHARS).trim()}")
                    Rows.Failed(LibraryResult.Error(LibraryFailure.UNAVAILABLE))
                } else {
                    Rows.Read(connection.inputStream.bufferedReader().use { it.readText() })
                }
            }
        }
            .getOrElse { failure ->
                Log.w(TAG, "catalogue read [$url] failed: $failure")
                // Thrown failures, such as a bad URL, a timeout or an I/O error, are mapped to a
                // reason here rather than propagated, so callers only see a result.
                Rows.Failed(LibraryResult.Error(failureReason(failure)))
            }
    }

    /**
     * Streams the item's binary to [into] when given, or the cache download
     * dir otherwise, naming it `<id>.<extension>`, and hands back the file.
     * [resume], [expectedSize], [expectedSha256] and [onProgress] are passed
     * on to [fetchInto].
     *
     * Null on any transport failure — the caller owns the presentation.
     */
    @Suppress("LongParameterList")
    suspend fun download(
        id: String,
        url: String,
        expectedSize: Long?,
        extension: String,
        expectedSha256: String? = null,
        into: File? = null,
        resume: Boolean = false,
        onProgress: (Float) -> Unit,
    ): File? = withContext(ioDispatcher) {
        // The result of mkdirs is ignored, so a directory that can't be created only fails later,
        // when the file is written.
        val destinationDir = into?.apply { mkdirs() } ?: downloadDir()
        // The name depends only on id and extension, so a repeat download reuses the same file,
        // and discardDownload finds it by the same rule.
        val destination = File(destinationDir, "$id.$extension")
        fetchInto(destination, url, resume, expectedSize, expectedSha256, onProgress)
    }

    /**
     * Best-effort removal of a previously staged binary; a failed delete is
     * never surfaced as an error.
     */
    suspend fun discardDownload(id: String, extension: String, into: File? = null) {
        withContext(ioDispatcher) {
            File(into ?: downloadDir(), "$id.$extension").delete()
        }
    }

    /** Removes every staged binary in the cache download dir. */
    fun clearDownloads() {
        // listFiles returns null if the dir is missing, which makes this a no-op. Only direct
        // children are deleted.
        downloadDir().listFiles()?.forEach { it.delete() }
    }

    /**
     * mkdirs runs on every call, so the dir is recreated after the system clears the cache.
     */
    private fun downloadDir(): File = File(context.cacheDir, DOWNLOAD_DIR).apply { mkdirs() }

    /** Runs [body] on the connection and disconnects afterwards, however it exits. */
    private inline fun <T> HttpURLConnection.use(body: (HttpURLConnection) -> T): T =
        try {
            body(this)
        } finally {
            disconnect()
        }

    private sealed interface Rows {
        data class Failed(val result: LibraryResult) : Rows

        data class Read(val body: String) : Rows
    }

    companion object {
        /**
         * The connect timeout is 10 s. The read timeout of 20 s applies to each blocking read, not
         * to the whole body.
         */
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val DOWNLOAD_DIR = "library"

        // How much of an error body lands in the log for triage.
        private const val ERROR_DETAIL_CHARS = 300
        const val PAGE_SIZE = 24
        private const val READ_TIMEOUT_MS = 20_000
        private const val TAG = "LibraryRepository"
    }
}
