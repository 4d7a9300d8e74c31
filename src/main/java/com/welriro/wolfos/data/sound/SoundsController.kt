/*
 * Runs a sound board and a megaphone behind the "sounds" license feature, and stores the speaker
 * route and volume in a preferences DataStore. SoundsController builds the library, board and
 * megaphone on the application context and launches all of its work on one main-thread scope. play
 * and startTalking check the feature before acting, and a background collector stops both outputs
 * if the feature is lost while either is busy. Route and volume are read as flows from the store
 * and written without waiting through save. The microphone permission can be granted by running pm
 * grant through a privileged shell.
 */
package com.welriro.wolfos.data.sound

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Process
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Runs the car's sound board and megaphone, and keeps the chosen speaker route and volume.
 */
class SoundsController(
    context: Context,
    private val privilege: PrivilegedShell,
    private val license: LicenseGate,
    val router: OutsideSpeakerRouter,
) {
    private val appContext = context.applicationContext
    private val store = appContext.soundsStore
    /**
     * SupervisorJob keeps one failed launch, such as a library load or a store edit, from
     * cancelling the scope's other jobs, including the license watcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val library = SoundLibrary(appContext)

    private val board = SoundBoard(appContext, library, router)
    private val megaphone = Megaphone(appContext, router)

    /** The saved speaker route; [SpeakerRoute.OUTSIDE] when unset or unknown. */
    val route: Flow<SpeakerRoute> = store.data.map { prefs ->
        prefs[ROUTE]?.let { runCatching { SpeakerRoute.valueOf(it) }.getOrNull() }
            ?: SpeakerRoute.OUTSIDE
    }.distinctUntilChanged()

    /** The saved volume in percent, 0–100. */
    val volume: Flow<Int> = store.data.map { prefs ->
        (prefs[VOLUME] ?: DEFAULT_VOLUME).coerceIn(0, 100)
    }.distinctUntilChanged()

    val playing: StateFlow<Set<String>> = board.playing
    val talking: StateFlow<Boolean> = megaphone.talking
    val talkLevel: StateFlow<Float> = megaphone.level
    val feedback: SharedFlow<Unit> = megaphone.feedback

    init {
        scope.launch { library.load() }
        // Stop playback and talking as soon as the sounds feature is no longer unlocked.
        scope.launch { stopWhenNotAllowed() }
    }

    /** Toggles a board sound, if the sounds feature is unlocked. */
    fun play(sound: BoardSound, route: SpeakerRoute, volumePercent: Int, onFailed: () -> Unit) {
        scope.launch {
            if (!license.hasFeature("sounds")) return@launch
            // The percent becomes a 0–1 fraction here, e.g. 75 gives 0.75f; the value is not
            // clamped at this point.
            board.toggle(sound, route, volumePercent / 100f, onFailed)
        }
    }

    fun stopAll() = board.stopAll()

    fun setRoute(route: SpeakerRoute) = save { it[ROUTE] = route.name }

    fun setVolume(percent: Int) = save { it[VOLUME] = percent.coerceIn(0, 100) }

    fun startTalking(onFailed: (TalkFailure) -> Unit) {
        // Each press takes a token. If a release bumps talkPress from 1 to 2 while the license
        // check is pending, the launched job still holds 1, sees the mismatch and never starts the
        // megaphone.
        val press = ++talkPress
        scope.launch {
            if (!license.hasFeature("sounds")) return@launch
            // Released or pressed again while the license was being checked.
            if (press != talkPress) return@launch
            megaphone.start(onFailed)
        }
    }

    /** Bumped on every press and release, so a start that finishes after a release is dropped. */
    private var talkPress = 0

    fun stopTalking() {
        talkPress++
        megaphone.stop()
    }

    suspend fun add(uris: List<Uri>): AddSoundResult = library.add(uris)

    fun remove(sound: BoardSound.Custom) {
        scope.launch { library.remove(sound) }
    }

    fun hasMicrophone(): Boolean =
        ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Grants the app the microphone through the privileged shell, connecting it first if needed.
     * Returns whether the permission is held afterwards.
     */
    suspend fun grantMicrophone(): Boolean {
        if (hasMicrophone()) return true
        // Connects only when not already connected, and a connect that throws counts as false, so
        // the grant is skipped.
        if (!privilege.isConnected && !runCatching { privilege.connect() }.getOrDefault(false)) {
            return false
        }
        withContext(Dispatchers.IO) {
            // Android uids are the user id times 100000 plus the app id, so uid 1010123 gives user
            // 10 and the grant targets the user the app runs as.
            val user = Process.myUid() / PER_USER_RANGE
            val result = privilege.exec(
                "pm grant --user $user ${appContext.packageName} ${Manifest.permission.RECORD_AUDIO}",
            )
            // The shell result may be null and is only logged. Success is decided afterwards by
            // checking the permission again.
            Log.d(TAG, "microphone grant: ${result?.output?.trim()}")
        }
        return hasMicrophone()
    }

    private suspend fun stopWhenNotAllowed() {
        val busy = combine(board.playing, megaphone.talking) { playing, talking ->
            playing.isNotEmpty() || talking
        }.distinctUntilChanged()
        // Emits true only while something is playing or talking and the feature is not allowed.
        // After the stop, busy turns false, so the same loss does not trigger a second stop.
        combine(license.feature("sounds"), busy) { allowed, busy -> busy && !allowed }
            .filter { it }
            .collect {
                Log.w(TAG, "sounds are no longer unlocked on this car; stopping")
                board.stopAll()
                // Going through stopTalking also bumps talkPress, so a press still waiting on its
                // license check is dropped as well.
                stopTalking()
            }
    }

    private fun save(edit: (MutablePreferences) -> Unit) {
        // A failed write is swallowed. The route and volume flows then keep their previous values.
        scope.launch { runCatching { store.edit { edit(it) } } }
    }

    companion object {
        private const val TAG = "Sounds"
        private const val DEFAULT_VOLUME = 100
        /**
         * Number of uids given to each Android user, used to get the user id from the process uid.
         */
        private const val PER_USER_RANGE = 100000

        private val ROUTE = stringPreferencesKey("route")
        private val VOLUME = intPreferencesKey("volume")
    }
}

/** The board's speaker route and volume. */
internal val Context.soundsStore by preferencesDataStore("sounds")
