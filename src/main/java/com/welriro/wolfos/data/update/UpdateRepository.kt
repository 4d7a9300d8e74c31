package com.welriro.wolfos.data.update

import android.util.Log

import com.welriro.wolfos.BuildConfig

import com.welriro.wolfos.data.web.WolfosSite
import com.welriro.wolfos.data.web.siteLabel

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Asks the update server for the latest STABLE release of [brand] and compares it with the installed
 * [currentVersionCode].
 */
class UpdateRepository(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val baseUrl: String = WolfosSite.base,
    private val brand: String = BuildConfig.BRAND_SLUG,
    private val currentVersionCode: Int = BuildConfig.VERSION_CODE,
) {

    /** Whether both the server address and the brand are set. */
    val configured: Boolean get() = baseUrl.isNotBlank() && brand.isNotBlank()

    /** The site's download page, or empty when no server address is set. */
    val downloadAddress: String
        get() = if (baseUrl.isNotBlank()) siteLabel(baseUrl) + "/download" else ""

    /**
     * Checks for a newer release. 204 means up to date; a 2xx body is parsed and compared; any other status,
     * an unreadable answer, or an I/O or runtime error yields [UpdateResult.Failed]. Cancellation is rethrown.
     */
    suspend fun check(): UpdateResult = withContext(ioDispatcher) {
        // This returns before building any URL, so no request is made.
        if (!configured) return@withContext UpdateResult.NotConfigured
        val url = "${baseUrl}/api/v1/public/releases/latest" +
            "?brand=${encode(brand)}&channel=STABLE"
        Log.d(TAG, "checking for updates: $url")
        try {
            (URL(url).openConnection() as HttpURLConnection).use { connection ->
                connection.requestMethod = "GET"
                // 10 s to connect, 20 s for reads.
                connection.connectTimeout = 10 * 1000
                connection.readTimeout = 20 * 1000
                connection.setRequestProperty("Accept", "application/json")

                // Reading responseCode sends the request, so connection errors surface here as
                // IOException.
                when (val code = connection.responseCode) {
                    // This is checked before the 2xx range, which also matches 204; its empty body
                    // would parse to null and read as Failed.
                    HttpURLConnection.HTTP_NO_CONTENT -> UpdateResult.UpToDate
                    in 200..299 -> {
                        val body = connection.inputStream.bufferedReader().use { it.readText() }
                        val release = parseLatestRelease(body)
                        if (release == null) {
                            Log.w(TAG, "update answer unreadable: ${body.take(ERROR_DETAIL_CHARS)}")
                            UpdateResult.Failed("unreadable answer")
                        } else {
                            updateFor(release, currentVersionCode)
                        }
                    }
                    else -> {
                        // errorStream can be null when the server sent no body; the log then shows
                        // null.
                        val detail = connection.errorStream?.bufferedReader()?.use { it.readText() }
                        Log.w(TAG, "update check failed $code: ${detail?.take(ERROR_DETAIL_CHARS)}")
                        UpdateResult.Failed("HTTP $code")
                    }
                }
            }
        } catch (error: IOException) {
            Log.w(TAG, "update check failed: $error")
            UpdateResult.Failed(error.shortMessage())
        } catch (error: CancellationException) {
            throw error
        } catch (error: RuntimeException) {
            Log.w(TAG, "update check failed: $error")
            UpdateResult.Failed(error.shortMessage())
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T =
        try {
            block(this)
        } finally {
            // This runs on success and on any throw, including cancellation.
            disconnect()
        }

    /**
     * A blank message falls back to the class name, e.g. SocketTimeoutException; either is cut to
     * 160 characters.
     */
    private fun Throwable.shortMessage(): String =
        (message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName).take(ERROR_DETAIL_CHARS)

    private companion object {
        const val TAG = "UpdateRepository"
        const val ERROR_DETAIL_CHARS = 160
    }
}
