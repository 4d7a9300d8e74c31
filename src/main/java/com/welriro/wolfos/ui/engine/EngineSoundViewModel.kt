package com.welriro.wolfos.ui.engine

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.data.engine.EngineCharacter
import com.welriro.wolfos.data.engine.EngineSoundController
import com.welriro.wolfos.data.engine.EngineSoundState
import com.welriro.wolfos.data.engine.EngineTelemetry
import com.welriro.wolfos.data.engine.FeedStatus
import com.welriro.wolfos.data.engine.PackImport
import com.welriro.wolfos.data.sound.SpeakerRoute
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The engine-sound screen's view of [EngineSoundController]. Rev input is reset
 * to idle when the view model is cleared (see [onCleared]).
 */
class EngineSoundViewModel(
    private val controller: EngineSoundController,
) : ViewModel() {
    /**
     * These are the controller's own flows, so every holder of that controller sees the same
     * values.
     */
    val state: StateFlow<EngineSoundState> = controller.state

    /**
     * Null while no telemetry is available, so collectors must handle it.
     */
    val telemetry: StateFlow<EngineTelemetry?> = controller.telemetry

    val feed: StateFlow<FeedStatus> = controller.feedStatus

    /** One-shot results of pack imports. */
    val packResults: SharedFlow<PackImport> = controller.packResults

    fun toggleEngine() = controller.toggle()

    /**
     * The id is forwarded as given, with no check that it is known.
     */
    fun selectCar(id: String) = controller.selectProfile(id)

    fun setRoute(route: SpeakerRoute) = controller.setRoute(route)

    fun setVolume(volume: Float) = controller.setVolume(volume)

    fun setCharacter(character: EngineCharacter) = controller.setCharacter(character)

    /** Turns recording on or off for [profileId]. */
    fun setRecording(
        profileId: String,
        on: Boolean,
    ) = controller.setRecording(profileId, on)

    fun setAutoStart(on: Boolean) = controller.setAutoStart(on)

    /**
     * The list is forwarded as is, even when it is empty.
     */
    fun importPack(uris: List<Uri>) = controller.importPack(uris)

    fun removePack(profileId: String) = controller.removePack(profileId)

    /** Forwards the rev pad's throttle fraction to the controller. */
    fun rev(throttle: Float) = controller.setRevThrottle(throttle)

    /**
     * ViewModels are not cleared on configuration changes, so a rotation leaves the throttle where
     * it was.
     */
    override fun onCleared() {
        // Return the rev throttle to idle when the view model goes away.
        controller.setRevThrottle(0f)
    }

    companion object {
        val Factory: ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // The cast throws ClassCastException unless the application object is an
                    // AppLauncherApplication.
                    EngineSoundViewModel(
                        controller =
                            (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AppLauncherApplication)
                                .container
                                .engineSoundController,
                    )
                }
            }
    }
}
