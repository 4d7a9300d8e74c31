/*
 * Backs the theming screen by keeping the palette, the ambience sync flag and the accent hue step
 * as state flows that read from settings, plus local flows for the last ambience sync outcome and
 * the ambient lamp panel. Lamp edits update the panel at once and then send the change to the
 * controller. A mutex shared with palette sync makes lamp and sync writes run one at a time.
 * Startup probes lamp readiness and then reads the lamp, and edits are ignored until that read
 * gives a Ready panel.
 */
package com.welriro.wolfos.ui.theming

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.AmbientLampState
import com.welriro.wolfos.core.model.LampSetting
import com.welriro.wolfos.core.model.LampZone
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.data.ambience.AmbienceController
import com.welriro.wolfos.data.ambience.AmbienceResult
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ThemingViewModel(
    private val settingsRepository: SettingsRepository,
    private val ambienceController: AmbienceController,
) : ViewModel() {

    /**
     * Started eagerly so `.value` has a value before any UI collects; EMBER is shown until
     * settings emit.
     */
    val palette = settingsRepository.palette
        .stateIn(viewModelScope, SharingStarted.Eagerly, ThemePalette.EMBER)

    val ambienceSync = settingsRepository.ambienceSync
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Null until the repository emits a stored step.
     */
    val accentHueStep = settingsRepository.accentHueStep
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _ambience = MutableStateFlow<AmbienceState>(AmbienceState.Idle)
    val ambience: StateFlow<AmbienceState> = _ambience.asStateFlow()

    /** Whether the ambient lamp is available, as probed from the controller. False until probed. */
    private val _lampReady = MutableStateFlow(false)
    val lampReady: StateFlow<Boolean> = _lampReady.asStateFlow()

    private val _lamp = MutableStateFlow<LampState>(LampState.Loading)
    val lamp: StateFlow<LampState> = _lamp.asStateFlow()

    /**
     * Guards sends from updateLamp and the whole of syncAmbience; refreshLamp runs outside it when
     * called from init or reloadLamp.
     */
    private val lampWrites = Mutex()

    init {
        // Probe the lamp and read its current state, without re-pushing anything unless the user syncs.
        viewModelScope.launch {
            _lampReady.value = ambienceController.lampReady()
            refreshLamp()
        }
    }

    /** Selects a palette; when ambience sync is on, also re-tints the ambient lamps to match. */
    fun select(palette: ThemePalette) {
        viewModelScope.launch {
            settingsRepository.setPalette(palette)
            // Reads the repository's current flag with first() instead of the eagerly cached
            // ambienceSync value.
            if (settingsRepository.ambienceSync.first()) {
                syncAmbience(palette)
            }
        }
    }

    /** Re-tints the ambient lamps to the current palette. */
    fun syncNow() {
        // Uses the cached palette, which is still EMBER if settings have not emitted yet.
        viewModelScope.launch { syncAmbience(palette.value) }
    }

    /** Toggles ambience sync; turning it on also re-tints to the current palette. */
    fun setAmbienceSync(enabled: Boolean) {
        viewModelScope.launch {
            settingsRepository.setAmbienceSync(enabled)
            if (!enabled) {
                // Turning sync off only clears the shown status; the lamps keep their current
                // colour.
                _ambience.value = AmbienceState.Idle
            } else {
                syncAmbience(palette.value)
            }
        }
    }

    fun reloadLamp() {
        viewModelScope.launch {
            // Resetting to Loading first means a failed read ends in Unavailable, because
            // refreshLamp only keeps an older panel if it is already Ready.
            _lamp.value = LampState.Loading
            refreshLamp()
        }
    }

    fun selectLampZone(zone: LampZone) {
        updateLamp({ it.copy(zone = zone) }) {
            ambienceController.selectZone(zone)
        }
    }

    fun setLampHue(zone: LampZone, step: Int) {
        viewModelScope.launch {
            // The step is saved in its own coroutine, with no ordering against the lamp write
            // below.
            settingsRepository.setAccentHueStep(step)
        }
        // Also moves the selected zone to the edited one, so editing a zone other than the
        // selected one switches the panel to it.
        updateLamp({ lamp ->
            lamp.copy(zone = zone).withSetting(zone) { it.copy(hueStep = step) }
        }) {
            ambienceController.setColor(zone, step)
        }
    }

    fun setLampBrightness(zone: LampZone, level: Int) {
        updateLamp({ lamp ->
            lamp.copy(zone = zone).withSetting(zone) { it.copy(brightnessLevel = level) }
        }) {
            ambienceController.setBrightness(zone, level)
        }
    }

    fun setLampMusicSync(enabled: Boolean) {
        updateLamp({ it.copy(musicSync = enabled) }) {
            ambienceController.setMusicSync(enabled)
        }
    }

    fun setLampNightDimming(enabled: Boolean) {
        updateLamp({ it.copy(nightDimming = enabled) }) {
            ambienceController.setNightDimming(enabled)
        }
    }

    private fun updateLamp(
        change: (AmbientLampState) -> AmbientLampState,
        send: suspend (AmbientLampState) -> AmbienceResult,
    ) {
        // Edits are silently dropped while the panel is Loading or Unavailable, or when it is
        // Ready with a null lamp.
        val ready = _lamp.value as? LampState.Ready ?: return
        val lamp = ready.lamp ?: return
        val next = change(lamp)
        // Updated before sending, so the panel shows the new value even while earlier writes still
        // hold the lock.
        _lamp.value = LampState.Ready(next)
        viewModelScope.launch {
            lampWrites.withLock {
                val result = send(next)
                // On Synced the updated panel stays as it is; on any other result the outcome is
                // shown, and a read that returns null also keeps the updated panel.
                if (result !is AmbienceResult.Synced) {
                    _ambience.value = AmbienceState.Done(result)
                    // Re-read so the panel shows what the car actually holds, not our guess.
                    refreshLamp()
                }
            }
        }
    }

    private suspend fun syncAmbience(palette: ThemePalette) {
        lampWrites.withLock {
            // Holding the lock means a palette sync waits for pending lamp edits, and edits wait
            // for the sync.
            _ambience.value = AmbienceState.Syncing
            val result = ambienceController.apply(palette)
            // Re-probe lamp availability after a supported or successful sync.
            if (result is AmbienceResult.Unsupported || result is AmbienceResult.Synced) {
                _lampReady.value = ambienceController.lampReady()
            }
            _ambience.value = AmbienceState.Done(result)
            // The panel is only re-read after a successful sync, so it reflects the colours the
            // palette applied.
            if (result is AmbienceResult.Synced) refreshLamp()
        }
    }

    private suspend fun refreshLamp() {
        val state = ambienceController.readLamp()
        // A non-null read always replaces the panel; a null read gives Unavailable unless the
        // panel is already Ready.
        _lamp.value = when {
            state != null -> LampState.Ready(state)
            // Keep a successfully read panel instead of falling back to unavailable on a failed read.
            _lamp.value is LampState.Ready -> _lamp.value
            else -> LampState.Unavailable
        }
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Assumes the Application is AppLauncherApplication; any other type makes this
                // cast throw.
                val container = (this[APPLICATION_KEY] as AppLauncherApplication).container
                ThemingViewModel(
                    container.settingsRepository,
                    container.ambienceController,
                )
            }
        }
    }
}
