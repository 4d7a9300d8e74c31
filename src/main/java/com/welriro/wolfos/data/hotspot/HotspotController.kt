package com.welriro.wolfos.data.hotspot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.welriro.wolfos.core.model.HotspotState
import com.welriro.wolfos.core.model.HotspotStatus
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Reads and switches the WiFi hotspot by running [HotspotProbe] through app_process
 * in the privileged shell, and follows the AP state broadcasts.
 */
class HotspotController(
    private val context: Context,
    private val privilege: PrivilegedShell,
) {

    /** The last SSID the probe reported; used when a later reading carries none. */
    @Volatile
    private var ssid: String? = null

    private val apkPath: String
        get() = context.applicationInfo.sourceDir

    /** One reading, on demand. */
    suspend fun read(): HotspotStatus = run("state", READ_TIMEOUT_MS)

    /**
     * The hotspot state from the AP state broadcasts. Reads once through the probe when
     * there is no sticky broadcast, or when the hotspot is on and no SSID is known yet.
     */
    fun observe(): Flow<HotspotStatus> = callbackFlow {
        val callback = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                trySend(statusOf(intent))
            }
        }
        val sticky = runCatching {
            ContextCompat.registerReceiver(
                context, callback,
                IntentFilter(AP_STATE_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }.onFailure {
            Log.w(TAG, "could not listen for the hotspot: ${it.message}")
        }
        // Registration can succeed without a sticky broadcast, so success is tracked apart from
        // the returned intent. Only a registered receiver is unregistered on close.
        val registered = sticky.isSuccess

        val intent = sticky.getOrNull()
        if (intent != null) {
            val status = statusOf(intent)
            trySend(status)
            // The broadcast carries no SSID, so a hotspot that is on with no SSID known yet is
            // read once through the probe to learn it.
            if (status.isOn && ssid == null) {
                launch { trySend(read()) }
            }
        } else {
            // Either there is no sticky broadcast or registration failed, so the first value comes
            // from the probe.
            launch { trySend(read()) }
        }

        awaitClose { if (registered) runCatching { context.unregisterReceiver(callback) } }
    }

    suspend fun setEnabled(enabled: Boolean): HotspotStatus =
        run(if (enabled) "start" else "stop", SWITCH_TIMEOUT_MS)

    fun statusOf(intent: Intent): HotspotStatus =
        HotspotStates.fromApState(intent.getIntExtra(EXTRA_AP_STATE, -1), ssid)

    private suspend fun run(op: String, timeoutMs: Long): HotspotStatus = withContext(Dispatchers.IO) {
        // Without the privileged shell there is nothing to run the probe with.
        if (!privilege.isConnected) return@withContext HotspotStatus.UNKNOWN

        val result = privilege.exec(
            "app_process -Djava.class.path=$apkPath /system/bin $PROBE_CLASS $op",
            timeoutMs,
        ) ?: return@withContext HotspotStatus.UNKNOWN

        // Only the first line starting with state= or ERR counts, and any other output is skipped.
        val line = result.output.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("state=") || it.startsWith(ERROR_PREFIX) }

        if (line == null || line.startsWith(ERROR_PREFIX)) {
            Log.w(TAG, "hotspot $op: ${line ?: result.output.trim().ifEmpty { "no answer" }}")
            return@withContext HotspotStatus.UNKNOWN
        }
        // A reading without an SSID leaves the cached one as it is.
        parse(line).also { it.ssid?.let { seen -> ssid = seen } }
    }

    private fun parse(line: String): HotspotStatus {
        // Tokens are split on plain spaces, and tokens with no key, such as "x" or "=x", are
        // dropped. "state=ON ssid=Car busy=true" gives three fields.
        val fields = line.split(' ').mapNotNull {
            val eq = it.indexOf('=')
            if (eq <= 0) null else it.substring(0, eq) to it.substring(eq + 1)
        }.toMap()

        // A missing or unrecognised state name reads as UNKNOWN.
        val state = runCatching { HotspotState.valueOf(fields["state"].orEmpty()) }
            .getOrDefault(HotspotState.UNKNOWN)
        val ssid = fields["ssid"]
            // Non-breaking spaces in the SSID become plain spaces.
            ?.replace('\u00a0', ' ')
            ?.takeIf { it.isNotBlank() }
            ?: this.ssid
        // busy holds only for the exact text true.
        return HotspotStatus(state, ssid, busy = fields["busy"] == "true")
    }

    private companion object {
        const val TAG = "HotspotController"
        val PROBE_CLASS: String = HotspotProbe::class.java.name

        const val SWITCH_TIMEOUT_MS = 15_000L

        const val READ_TIMEOUT_MS = 8_000L

        const val AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED"
        const val EXTRA_AP_STATE = "wifi_state"

        const val ERROR_PREFIX = "ERR"
    }
}
