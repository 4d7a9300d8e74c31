package com.welriro.wolfos.data.license

import android.util.Log
import com.welriro.wolfos.BuildConfig
import com.welriro.wolfos.core.model.CachedLicense
import com.welriro.wolfos.core.model.LicenseCheck
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.web.WolfosSite
import com.welriro.wolfos.data.web.siteLabel
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Fetches and caches the server's answer for a VIN against `POST /api/v1/cars/check`.
 */
class LicenseRepository(
    private val settings: SettingsRepository,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val baseUrl: String = WolfosSite.base,
    private val appVersion: String = BuildConfig.VERSION_NAME,
    private val brand: String = BuildConfig.BRAND_SLUG,
) {
    /** False in a build with no server wired in. */
    val configured: Boolean
        get() = baseUrl.isNotBlank()

    /** Where a payment button would send the car, for the paywall's copy. Empty without a host. */
    val buyAddress: String get() = if (configured) "${siteLabel(baseUrl)}/buy" else ""

    /**
     * The server's add-on page for this car, or null without a host.
     */
    fun addOnUrl(feature: String, vin: String): String? =
        if (configured) addOnBuyUrl(baseUrl, feature, brand, vin) else null

    /**
     * Asks the server about the VIN. Network and server errors come back as
     * [LicenseCheckResult.Failed].
     */
    suspend fun check(vin: String): LicenseCheckResult = withContext(ioDispatcher) {
        if (!configured) return@withContext LicenseCheckResult.NotConfigured

        val url = "$baseUrl/api/v1/cars/check"
        // Only the masked VIN reaches the log, e.g. WVWZZZ…1234.
        Log.d(TAG, "checking ${Vin.masked(vin)}: $url")
        // The VIN is expected in the canonical form Vin.parse returns, since the answer's VIN is
        // compared to it after parsing.
        val payload = licenseCheckBody(vin, appVersion, brand).toByteArray(Charsets.UTF_8)

        try {
            // The local use extension is inline, so each return@withContext inside the block still
            // passes through its finally and disconnects the connection.
            val connection = (URL(url).openConnection() as HttpURLConnection).use { connection ->
                connection.requestMethod = "POST"
                // Connect may take up to 10 s and each read may wait up to 20 s before an
                // IOException ends the check.
                connection.connectTimeout = 10_000
                connection.readTimeout = 20_000
                connection.doOutput = true
                // Sends a Content-Length of exactly the payload size and streams the body instead
                // of buffering it.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.outputStream.use { it.write(payload) }

                // Reading responseCode sends the request, so the payload must already be written
                // above.
                val status = connection.responseCode
                if (status !in 200..299) {
                    // errorStream can be null when the server sent no body, so the body and the
                    // parsed error may both be null.
                    val body = connection.errorStream?.bufferedReader()?.use { it.readText() }
                    val error = parseApiError(body)
                    Log.w(TAG, "check failed $status: ${body?.take(ERROR_DETAIL_CHARS)}")
                    return@withContext LicenseCheckResult.Failed(
                        CheckFailure.Server(
                            status = status,
                            code = error?.code,
                            message = error?.message?.take(ERROR_DETAIL_CHARS),
                        ),
                    )
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }

                parseLicenseCheck(body) ?: run {
                    Log.w(TAG, "check answer unreadable: ${body.take(ERROR_DETAIL_CHARS)}")
                    return@withContext LicenseCheckResult.Failed(
                        CheckFailure.BadAnswer("unreadable answer"),
                    )
                }
            }

            // A valid answer for another VIN must not land on this one.
            if (Vin.parse(connection.vin) != vin) {
                Log.w(TAG, "check answered for another VIN")
                return@withContext LicenseCheckResult.Failed(
                    CheckFailure.BadAnswer("answer for another VIN"),
                )
            }

            Log.d(TAG, "check: active=${connection.active} plan=${connection.plan} features=${connection.features}")
            LicenseCheckResult.Answered(connection)
        } catch (c: CancellationException) {
            throw c
        } catch (e: IOException) {
            Log.w(TAG, "check failed: $e")
            LicenseCheckResult.Failed(CheckFailure.Network(e.shortMessage()))
        } catch (e: RuntimeException) {
            Log.w(TAG, "check failed: $e")
            LicenseCheckResult.Failed(CheckFailure.Network(e.shortMessage()))
        }
    }

    /** The answer cached on disk. */
    suspend fun cached(): CachedLicense? = settings.license.first()

    /**
     * Writes the server's answer to disk, or clears the cache when [LicensePolicy] gives nothing
     * to keep.
     */
    suspend fun remember(check: LicenseCheck, now: Long) {
        LicensePolicy.cacheFor(check, now)?.let { settings.setLicense(it) }
            ?: settings.clearLicense()
    }

    /** Clears the cached license. */
    suspend fun forget() = settings.clearLicense()

    private companion object {
        const val TAG = "LicenseRepository"

        /** Longest error text kept in logs and failures. */
        const val ERROR_DETAIL_CHARS = 160
    }

    /**
     * Inline so the block may return from the enclosing withContext; disconnect runs on every
     * exit, whether normal, early or thrown.
     */
    private inline fun <T> HttpURLConnection.use(block: (HttpURLConnection) -> T): T =
        try {
            block(this)
        } finally {
            disconnect()
        }

    /**
     * A blank or missing message falls back to the class name, e.g. "SocketTimeoutException", and
     * either is cut to 160 characters.
     */
    private fun Throwable.shortMessage(): String =
        (message?.takeIf { it.isNotBlank() } ?: javaClass.simpleName).take(ERROR_DETAIL_CHARS)
}
