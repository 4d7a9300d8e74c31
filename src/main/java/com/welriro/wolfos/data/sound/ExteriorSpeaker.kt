package com.welriro.wolfos.data.sound

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioManager
import android.util.Log
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Real [OutsideSwitch]: switches the exterior speaker route by running the `outside` mode of
 * `BydAutoProbe` (loaded from [apkPath]) through the [PrivilegedShell].
 *
 * When the write succeeds, the navigation volume is raised to its max; when the route is switched
 * off, the saved level is put back, but only if the stream still reads max, so a change the user
 * made by hand is kept.
 */
class ExteriorSpeaker(
    context: Context,
    private val privilege: PrivilegedShell,
    private val apkPath: String,
) : OutsideSwitch {

    private val audio: AudioManager? = context.applicationContext.getSystemService(AudioManager::class.java)
    private val saved: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The shell command that runs the probe in a standalone process from the app's apk. */
    private val probe: String =
        "app_process -Djava.class.path=$apkPath /system/bin com.welriro.wolfos.data.cardata.BydAutoProbe"

    /**
     * Runs on the IO dispatcher because the shell exec and the synchronous preference commits
     * block.
     */
    override suspend fun switch(on: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Connect the privileged shell first; a failed connect reports off.
        if (!privilege.isConnected && !privilege.connect()) return@withContext false

        // A null outcome turns into empty output. It then has no WRITE_OK line, so the switch
        // reports false.
        val outcome = privilege.exec("$probe outside ${if (on) "on" else "off"}", PROBE_TIMEOUT_MS)
        val output = outcome?.output.orEmpty()
        Log.d(TAG, "route ${if (on) "on" else "off"}: ${output.trim()}")
        // A line starting with WRITE_OK marks a successful write.
        val latched = output.lineSequence().any { it.startsWith(WRITE_OK) }
        // "On" raises the volume only after a confirmed write, so a failed "on" leaves it alone.
        // "Off" restores it whether or not the write was confirmed.
        if (on && latched) raiseVolume() else if (!on) restoreVolume()
        latched
    }

    /**
     * Raise the navigation stream to its max. The prior level is saved first (once — a second "on"
     * before "off" must not overwrite the real value with our own write) so [restoreVolume] can put
     * it back.
     */
    private fun raiseVolume() {
        val am = audio ?: return
        runCatching {
            // commit() writes synchronously, so the prior level is stored before the stream is
            // changed.
            if (!saved.contains(KEY_VOLUME)) saved.edit().putInt(KEY_VOLUME, am.getStreamVolume(STREAM_NAVI)).commit()
            am.setStreamVolume(STREAM_NAVI, am.getStreamMaxVolume(STREAM_NAVI), 0)
        }.onFailure { Log.w(TAG, "could not raise the navigation volume", it) }
    }

    private fun restoreVolume() {
        val am = audio ?: return
        // With no saved level, as after an "off" without a confirmed "on", the volume is not
        // touched.
        if (!saved.contains(KEY_VOLUME)) return
        runCatching {
            val before = saved.getInt(KEY_VOLUME, 0)
            // Only restore while the stream still sits at max; any other level means the user
            // changed it by hand, and dragging it back to `before` would undo their volume.
            val now = am.getStreamVolume(STREAM_NAVI)
            // Example: saved 6, max 15. If the stream still reads 15 it goes back to 6; if it
            // reads 10 it stays at 10.
            if (now == am.getStreamMaxVolume(STREAM_NAVI)) am.setStreamVolume(STREAM_NAVI, before, 0)
        }.onFailure { Log.w(TAG, "could not restore the navigation volume", it) }
        // The record is spent either way, so a stale value is never restored later.
        saved.edit().remove(KEY_VOLUME).commit()
    }

    companion object {
        private const val TAG = "ExteriorSpeaker"
        private const val PROBE_TIMEOUT_MS = 8_000L

        /** The probe's success mark. */
        private const val WRITE_OK = "outside.write=OK"
        /** Legacy stream index the navigation volume is read from and written to. */
        private const val STREAM_NAVI = 15
        private const val PREFS = "outside_speaker_volume"
        private const val KEY_VOLUME = "navi_volume_before"
        private const val FLAG_NAVI = 0x20000

        /**
         * Attributes for playing on the navigation stream; if building them fails, falls back to
         * navigation-guidance speech attributes.
         */
        val attributes: AudioAttributes by lazy {
            // Built once, on first access, and the same instance is returned after that.
            runCatching {
                AudioAttributes.Builder()
                    .setLegacyStreamType(STREAM_NAVI)
                    .setFlags(FLAG_NAVI)
                    .build()
            }.getOrElse { AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build() }
        }
    }
}
