package com.welriro.wolfos.data.roaming

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import com.welriro.wolfos.core.model.RoamingState
import com.welriro.wolfos.core.model.RoamingStatus
import com.welriro.wolfos.data.privilege.PrivilegedShell

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Reads and sets the data-roaming switch.
 *
 * Reading goes through [TelephonyManager] for the default-data subscription and
 * falls back to the global settings value. Setting goes through the privileged
 * shell, which runs [RoamingProbe] from this APK with `app_process` and parses
 * the `state=` line it prints.
 */
class RoamingController(
    private val context: Context,
    private val privilege: PrivilegedShell
) {
    suspend fun read(): RoamingStatus = withContext(Dispatchers.IO) {
        RoamingStatus(readState())
    }

    /**
     * Emits the current status right away and again whenever the roaming setting
     * changes, either the global key or the default-data subscription's own key.
     */
    fun observe(): Flow<RoamingStatus> = callbackFlow {
        // Change callbacks arrive on the main looper. Because of `flowOn`, the `readState()` call
        // in `map` still runs on IO.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                trySend(Unit)
            }
        }
        val resolver = context.contentResolver
        resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.DATA_ROAMING), false, observer)
        // Also watch the per-subscription copy of the setting.
        subscriptionId()?.let {
            // The subscription id is read once, when collection starts.
            resolver.registerContentObserver(Settings.Global.getUriFor("${Settings.Global.DATA_ROAMING}$it"), false, observer)
        }
        // Forces one read at start, so collectors get a status without waiting for a settings
        // change.
        trySend(Unit)
        awaitClose { resolver.unregisterContentObserver(observer) }
    }.map {
        RoamingStatus(readState())
    }.flowOn(Dispatchers.IO)

    /**
     * Turns roaming on or off through the probe and returns the state it reports,
     * or [RoamingStatus.UNKNOWN] when the shell is unavailable or gives no answer.
     */
    suspend fun setEnabled(enabled: Boolean): RoamingStatus =
        run(if (enabled) "on" else "off")

    private fun readState(): RoamingState {
        // With no default-data subscription, settings are never consulted.
        val sub = subscriptionId() ?: return RoamingState.NOSIM

        // Ask the framework first; a failure here only means falling back to settings.
        val fromPhone = context.getSystemService(TelephonyManager::class.java)
            ?.createForSubscriptionId(sub)
            ?.let {
                try {
                    it.isDataRoamingEnabled
                } catch (e: Throwable) {
                    Log.d(TAG, "telephony would not say: ${e.message}")
                    null
                }
            }
        // Only a definite answer short-circuits. A missing service or a thrown error leaves null
        // and falls through to settings.
        if (fromPhone != null) return if (fromPhone) RoamingState.ON else RoamingState.OFF

        // Fall back to the settings value, the per-subscription key first.
        val resolver = context.contentResolver
        // The per-subscription key is DATA_ROAMING with the id appended. For example, subscription
        // 2 gives the base name followed by "2".
        val value = Settings.Global.getString(resolver, "${Settings.Global.DATA_ROAMING}$sub")
            ?: Settings.Global.getString(resolver, Settings.Global.DATA_ROAMING)
        // Any value other than "1" or "0" gives UNKNOWN, including null when neither key is set.
        return when (value) {
            "1" -> RoamingState.ON
            "0" -> RoamingState.OFF
            else -> RoamingState.UNKNOWN
        }
    }

    private fun subscriptionId(): Int? {
        val id = SubscriptionManager.getDefaultDataSubscriptionId()
        return if (id == SubscriptionManager.INVALID_SUBSCRIPTION_ID) null else id
    }

    private suspend fun run(op: String): RoamingStatus = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext RoamingStatus.UNKNOWN

        // Runs the probe class out of this APK with the requested operation.
        val result = privilege.exec(
            "app_process -Djava.class.path=$apkPath /system/bin $PROBE_CLASS $op",
            TIMEOUT_MS
        )
            ?: return@withContext RoamingStatus.UNKNOWN
        // Only the first line starting with `state=` or `ERR` counts, so later output from the
        // probe is ignored.
        val verdict = result.output.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith(STATE_PREFIX) || it.startsWith(ERROR_PREFIX) }

        // A `state=` line carries the resulting state; anything else is logged.
        if (verdict != null && !verdict.startsWith(ERROR_PREFIX)) {
            // Enum `valueOf` is case-sensitive. For example, `state=ON` gives ON, but `state=on`
            // or an unknown name gives UNKNOWN.
            val state = verdict.removePrefix(STATE_PREFIX)
                .let { runCatching { RoamingState.valueOf(it) }.getOrDefault(RoamingState.UNKNOWN) }
            return@withContext RoamingStatus(state)
        }

        // Logs the `ERR` line if present, otherwise the raw output, or "no answer" when that is
        // blank.
        Log.w(TAG, "roaming $op: ${verdict ?: result.output.trim().ifEmpty { "no answer" }}")
        return@withContext RoamingStatus.UNKNOWN
    }

    private val apkPath: String
        get() = context.applicationInfo.sourceDir

    private companion object {
        const val TAG = "RoamingController"
        val PROBE_CLASS: String = RoamingProbe::class.java.name
        const val STATE_PREFIX = "state="
        const val ERROR_PREFIX = "ERR"
        const val TIMEOUT_MS = 8_000L
    }
}
