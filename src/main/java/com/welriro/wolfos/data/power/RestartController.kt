package com.welriro.wolfos.data.power

import android.content.Context
import android.util.Log
import com.welriro.wolfos.core.model.RestartOutcome
import com.welriro.wolfos.data.cardata.BydAutoProbe
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restarts the head unit through the probe's `power restart`, exec'd with `app_process` over the
 * privileged shell. The probe prints `restart=OK via ...` when a restart was accepted and
 * `ERR ...` when the unit exposes none.
 */
class RestartController(
    private val privilege: PrivilegedShell,
    private val context: Context,
) {

    /** Whether a restart can be asked for now; cheap, read by the dashboard every 2 s. */
    val available: Boolean
        get() = privilege.isConnected

    suspend fun restart(): RestartOutcome = withContext(Dispatchers.IO) {
        if (!privilege.isConnected) return@withContext RestartOutcome.NoPrivilege
        val result = privilege.exec(
            "app_process -Djava.class.path=${context.applicationInfo.sourceDir} /system/bin $PROBE_CLASS power restart",
            TIMEOUT_MS,
        ) ?: return@withContext RestartOutcome.NoPrivilege
        // The probe's `# ...` notes come first; only its verdict line counts.
        val line = result.output.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith(OK_PREFIX) || it.startsWith(ERROR_PREFIX) }
        if (line != null && line.startsWith(OK_PREFIX)) {
            Log.i(TAG, line)
            return@withContext RestartOutcome.Started
        }
        val reason = line?.removePrefix(ERROR_PREFIX)?.trim() ?: result.output.trim().ifEmpty { null }
        Log.w(TAG, "power restart: ${reason ?: "no answer"}")
        RestartOutcome.Refused(reason)
    }

    private companion object {
        const val TAG = "RestartController"
        const val OK_PREFIX = "restart=OK"
        const val ERROR_PREFIX = "ERR"
        const val TIMEOUT_MS = 15_000L
        val PROBE_CLASS: String = BydAutoProbe::class.java.name
    }
}
