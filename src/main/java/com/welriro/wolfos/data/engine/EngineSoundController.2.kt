package com.welriro.wolfos.data.engine

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.PrivilegedShell
import com.welriro.wolfos.data.sound.OutsideSpeakerRouter
import com.welriro.wolfos.data.sound.SpeakerRoute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Owns the engine sound: the persisted settings, the [EngineAudio] engine, the privileged [feed] and
 * the outside speaker route. The UI watches [state] and asks the controller to change things.
 */
class EngineSoundController(
    private val context: Context,
    privilege: PrivilegedShell,
    private val license: LicenseGate,
    private val router: OutsideSpeakerRouter,
    /** The APK the feed is pulled from. */
    apkPath: String,
) {

    /** Pulls the feed from this app's own APK. */
    constructor(
        context: Context,
        privilege: PrivilegedShell,
        license: LicenseGate,
        router: OutsideSpeakerRouter,
    ) : this(context, privilege, license, router, context.applicationInfo.sourceDir)

    /** Never cancelled; lives as long as the controller. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val store = context.engineSoundStore

    /** The privileged feed; started by [start] and stopped by [stop]. */
    val feed = DriveFeed(privilege, apkPath)

    private val audio = EngineAudio(feed)

    private val packs = SoundPackStore(context)

    private val _state = MutableStateFlow(EngineSoundState())
    val state: StateFlow<EngineSoundState> = _state.asStateFlow()

    /** Live engine telemetry from [audio]. */
    val telemetry: StateFlow<EngineTelemetry> = audio.telemetry

    /** Status of the privileged [feed]. */
    val feedStatus: StateFlow<FeedStatus> = feed.status

    /**
     * With replay 0, a result emitted while nobody collects is dropped. The one-slot buffer lets
     * tryEmit succeed without suspending for a slow collector.
     */
    private val _packResults = MutableSharedFlow<PackImport>(extraBufferCapacity = 1)

    /**
     * The outcome of each import.
     *
     * A [SharedFlow] rather than a field in [state], so a result is delivered once to whoever is
     * collecting it and is not replayed later.
     */
    val packResults: SharedFlow<PackImport> = _packResults.asSharedFlow()

    /**
     * The loudness trim for each profile, computed once and reused. Only touched under [voiceChange].
     */
    private val calibrations = HashMap<String, Float>()

    /** Serialises voice changes, so at most one render runs at a time. */
    private val voiceChange = Mutex()

    /** The job that applies the persisted settings; [start] and [resume] wait for it. */
    private val loaded: Job

    private var voiceJob: Job? = null

    init {
        loaded = scope.launch { load() }
        scope.launch { stopWhenNotAllowed() }
        // Keep the reported speaker in step with whatever the router actually holds.
        scope.launch {
            router.state.collect { outside -> _state.update { it.copy(outside = outside) } }
        }
    }

    private suspend fun load() {
        val prefs = runCatching { store.data.first() }.getOrNull()
        // A failed read gives null prefs, so every field takes its default. A stored route or
        // character name that no longer matches an enum constant falls back to INSIDE or SPORT.
        _state.update {
            it.copy(
                loaded = true,
                profileId = EngineProfiles.byId(prefs?.get(PROFILE) ?: "").id,
                route = prefs?.get(ROUTE)
                    ?.let { raw -> runCatching { SpeakerRoute.valueOf(raw) }.getOrNull() }
                    ?: SpeakerRoute.INSIDE,
                volume = prefs?.get(VOLUME) ?: 0.8f,
                character = prefs?.get(CHARACTER)
                    ?.let { raw -> runCatching { EngineCharacter.valueOf(raw) }.getOrNull() }
                    ?: EngineCharacter.SPORT,
                autoStart = prefs?.get(AUTO_START) ?: false,
                packs = packs.list(),
                recorded = prefs?.get(RECORDED) ?: emptySet(),
            )
        }
        // Push the loaded values into the engine before anything is allowed to start.
        audio.volume = _state.value.volume
        audio.character = _state.value.character
        // Runs after the state is filled in, so the first voice uses the stored profile and
        // recording flag.
        updateVoice()
    }

    /**
     * Bring the engine back up, but only if auto-start is on and the sound is still unlocked.
     *
     * Reuses [start], so the feature gate and the speaker route are still honoured.
     */
    fun resume() {
        scope.launch {
            loaded.join()
            if (!_state.value.autoStart) return@launch
            if (!license.hasFeature("engine-sound")) return@launch
            start()
        }
    }

    fun toggle() {
        if (_state.value.running) stop() else start()
    }

    fun start() {
        scope.launch {
            // Wait for the stored settings first.
            loaded.join()
            // A lapsed license leaves the sound off.
            if (!license.hasFeature("engine-sound")) {
                Log.d(TAG, "engine sound is not unlocked on this car; not starting")
                return@launch
            }
            // Guards against a second start, e.g. two quick toggle() calls that both see running
            // as false.
            if (_state.getAndUpdate { it.copy(running = true) }.running) return@launch
            EngineSoundService.start(context)

            // Bring the feed up and wait for any voice change in flight, then stop if somebody has
            // undone the start meanwhile.
            feed.start(scope)
            voiceJob?.join()
            // stop() can run while the feed starts or a voice change finishes; if it has, the
            // sound is left off and audio is never started.
            if (!_state.value.running) {
                feed.stop()
                EngineSoundService.stop(context)
                return@launch
            }

            // Apply the route before playback starts.
            applyRoute(_state.value.route)
            // applyRoute() suspends in router.hold(), so stop() may have run meanwhile and already
            // launched its own release.
            if (!_state.value.running) {
                // Stopped while the speaker was being taken; give it back so the engine does not keep it.
                router.release(ROUTER_HOLDER)
                return@launch
            }
            audio.start()
        }
    }

    fun stop() {
        // A no-op when already stopped, so repeated stops release nothing twice.
        if (!_state.value.running) return
        _state.update { it.copy(running = false) }
        audio.stop()
        feed.stop()
        // Don't leave the gauge on the last throttle: stopped, it should read idle.
        audio.revThrottle = 0f
        EngineSoundService.stop(context)
        scope.launch { router.release(ROUTER_HOLDER) }
    }

    /** Feed the throttle to the engine, clamped to 0..1. */
    fun setRevThrottle(value: Float) {
        audio.revThrottle = value.coerceIn(0f, 1f)
    }

    fun selectProfile(id: String) {
        val profile = EngineProfiles.byId(id)
        // Compared after byId resolves the id, so re-selecting the current profile saves nothing
        // and does not re-render the voice.
        if (profile.id == _state.value.profileId) return
        _state.update { it.copy(profileId = profile.id) }
        save { it[PROFILE] = profile.id }
        updateVoice()
    }

    /** Mark whether a profile plays its imported recording. */
    fun setRecording(profileId: String, on: Boolean) {
        // Adding a present id or removing an absent one leaves the set unchanged, but it is still
        // saved.
        _state.update { s ->
            s.copy(recorded = s.recorded.let { if (on) it + profileId else it - profileId })
        }
        save { it[RECORDED] = _state.value.recorded }
        // Only the profile being played needs a new voice; other profiles pick up the flag when
        // selected.
        if (profileId == _state.value.profileId) updateVoice()
    }

    fun setRoute(route: SpeakerRoute) {
        _state.update { it.copy(route = route) }
        // Save the choice, not the outcome.
        save { it[ROUTE] = route.name }
        // When stopped, the route is only stored; start() applies it before playback.
        if (_state.value.running) scope.launch { applyRoute(route) }
    }

    fun setVolume(volume: Float) {
        // Out-of-range input is clamped, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0, and the
        // clamped value is what is saved.
        val value = volume.coerceIn(0f, 1f)
        audio.volume = value
        _state.update { it.copy(volume = value) }
        save { it[VOLUME] = value }
    }

    /** Change the mix. */
    fun setCharacter(character: EngineCharacter) {
        // Skipping an unchanged character also avoids a needless blip.
        if (character == _state.value.character) return
        audio.character = character
        // Let the user hear the change while the engine is running.
        if (_state.value.running) audio.blip()
        _state.update { it.copy(character = character) }
        save { it[CHARACTER] = character.name }
    }

    /** Whether [resume] should start the engine. */
    fun setAutoStart(on: Boolean) {
        _state.update { it.copy(autoStart = on) }
        save { it[AUTO_START] = on }
    }

    /** Import a set of audio files as the current profile's recording. */
    fun importPack(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Read before launching, so the pack goes to the profile selected when the import was
        // asked for, even if the user switches during it.
        val profile = _state.value.profile
        scope.launch {
            _state.update { it.copy(importing = true) }
            // Never let an import take the screen down with it.
            val outcome = runCatching { packs.import(profile, uris) }
                .onFailure { e -> Log.w(TAG, "pack import failed", e) }
                .getOrDefault(PackImport.Undecodable)
            // Only an added pack switches the profile to its recording; any other outcome,
            // including a thrown failure, leaves the recording setting as it was.
            val delivered = outcome as? PackImport.Added
            // The pack list is re-read even on failure, so a partly written import still shows up.
            _state.update { it.copy(importing = false, packs = packs.list()) }
            delivered?.let { setRecording(profile.id, true) }
            // Emitted after the imported pack is on disk and in the state, so the result never
            // contradicts the library behind it.
            _packResults.tryEmit(outcome)
        }
    }

    fun removePack(profileId: String) {
        scope.launch {
            // setRecording() runs after the removal, so a re-voice never loads the removed pack.
            packs.remove(profileId)
            _state.update { it.copy(packs = packs.list()) }
            // A profile without its pack can no longer play a recording.
            setRecording(profileId, false)
        }
    }

    /** Stop the engine if the sound loses its entitlement while it is running. */
    private suspend fun stopWhenNotAllowed() {
        // distinctUntilChanged means the combine only re-checks on a running flip or a licence
        // change, not on every state update.
        val running = _state.map { it.running }.distinctUntilChanged()
        combine(license.feature("engine-sound"), running) { allowed, isRunning ->
            isRunning && !allowed
        }.filter { shouldStop -> shouldStop }.collect {
            Log.w(TAG, "engine sound is no longer unlocked on this car; stopping")
            // On Main, because stop() is also called from the UI and drives the service and
            // engine.
            withContext(Dispatchers.Main) { stop() }
        }
    }

    private suspend fun applyRoute(route: SpeakerRoute) {
        if (route == SpeakerRoute.INSIDE) {
            // Inside: give the outside speaker back.
            audio.route = SpeakerRoute.INSIDE
            router.release(ROUTER_HOLDER)
            return
        }
        // A refused hold keeps the sound inside the car while the saved choice stays outside.
        val granted = router.hold(ROUTER_HOLDER)
        // The route can have changed while hold() suspended; only apply the one still wanted.
        if (_state.value.route != route) return
        audio.route = if (granted) route else SpeakerRoute.INSIDE
    }

    /**
     * Turn the current settings into a voice and give it to the engine, one change at a time.
     */
    private fun updateVoice() {
        // Each change waits on the one queued before it, so changes apply in call order. The last
        // one queued sees the latest state.
        val before = voiceJob
        // voiceJob is always the newest change; start() joins it so playback begins with the
        // current voice.
        voiceJob = scope.launch {
            // Run after the previous voice change, never alongside it.
            before?.join()
            voiceChange.withLock {
                val current = _state.value
                val profile = current.profile
                val pack = if (current.playsRecording) packs.load(profile.id) else null

                // Calibrate once per profile and reuse the trim.
                val trim = calibrations.getOrPut(profile.id) { EngineSynth.calibrate(profile) }

                // The profile can have changed again while this ran. Only install what is still wanted.
                if (_state.value.profileId == profile.id) {
                    audio.setVoice(profile, pack, trim)
                }
            }
        }
    }

    private fun save(edit: (androidx.datastore.preferences.core.MutablePreferences) -> Unit) {
        scope.launch {
            // A failed write must not crash the app.
            runCatching { store.edit { edit(it) } }
        }
    }

    private companion object {
        const val TAG = "EngineSound"

        /** Who to hold the outside speaker as, so concurrent holders don't release each other's. */
        const val ROUTER_HOLDER = "engine"

        /**
         * These key names are what is on disk; renaming one loses the stored value and falls back
         * to the default.
         */
        val PROFILE = stringPreferencesKey("profile")
        val ROUTE = stringPreferencesKey("route")
        val VOLUME = floatPreferencesKey("volume")
        val CHARACTER = stringPreferencesKey("character")
        val AUTO_START = booleanPreferencesKey("auto_start")
        val RECORDED = stringSetPreferencesKey("recorded")
    }
}
