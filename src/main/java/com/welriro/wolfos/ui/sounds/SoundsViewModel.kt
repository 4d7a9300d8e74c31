/*
 * Builds the sound board screen state and one-shot user messages, and forwards user actions to a
 * SoundsController. Controller flows and a local adding flag are combined into a board, which is
 * merged with the router's state and kept as a StateFlow only while someone collects it. Actions
 * such as play read the latest state for route and volume. Outcomes and failures become
 * string-resource messages sent through a buffered channel. Adding sounds is guarded so a second
 * add is ignored while one is in progress.
 */
package com.welriro.wolfos.ui.sounds

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.core.model.BuiltInSound
import com.welriro.wolfos.data.sound.AddSoundResult
import com.welriro.wolfos.data.sound.SoundsController
import com.welriro.wolfos.data.sound.SpeakerRoute
import com.welriro.wolfos.data.sound.TalkFailure
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Builds the sound board from the controller's route, volume, custom
 * library and playback state, then folds in the router's outside state.
 */
class SoundsViewModel(
    private val controller: SoundsController,
) : ViewModel() {
    /**
     * True from the moment add accepts a request until the controller returns; it also feeds the
     * board so the screen can show progress.
     */
    private val adding = MutableStateFlow(false)
    /**
     * Messages wait here until collected; receiveAsFlow hands each one to a single collector, so a
     * message is consumed once rather than replayed.
     */
    private val _messages = Channel<SoundsMessage>(Channel.BUFFERED)

    val messages: Flow<SoundsMessage> = _messages.receiveAsFlow()

    /** Straight through from the controller. */
    val talking: StateFlow<Boolean> = controller.talking
    val talkLevel: StateFlow<Float> = controller.talkLevel

    /**
     * Built-in sounds come first in enum order, followed by custom ones; combine emits only once
     * every source has produced a value.
     */
    private val board =
        combine(
            controller.route,
            controller.volume,
            controller.library.custom,
            controller.playing,
            adding,
        ) { route, volume, custom, playing, adding ->
            SoundsUiState(
                route = route,
                volume = volume,
                sounds = BuiltInSound.entries.map { BoardSound.BuiltIn(it) } + custom,
                playing = playing,
                adding = adding,
            )
        }

    /**
     * Until the first combined emission, value is the default SoundsUiState(); upstream stops
     * STOP_TIMEOUT_MS after the last collector leaves.
     */
    val state: StateFlow<SoundsUiState> =
        combine(board, controller.router.state) { board, outside ->
            board.copy(outside = outside)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            initialValue = SoundsUiState(),
        )

    init {
        // Tell the user whenever the controller reports talk feedback.
        viewModelScope.launch {
            controller.feedback.collect {
                say(R.string.sounds_talk_feedback)
            }
        }
    }

    fun play(sound: BoardSound) {
        // If state has never been collected, route and volume here are the SoundsUiState()
        // defaults.
        val current = state.value
        controller.play(sound, current.route, current.volume) { say(R.string.sounds_play_failed) }
    }

    fun stopAll() {
        controller.stopAll()
    }

    fun setRoute(route: SpeakerRoute) {
        controller.setRoute(route)
    }

    fun setVolume(percent: Int) {
        controller.setVolume(percent)
    }

    fun hasMicrophone(): Boolean = controller.hasMicrophone()

    suspend fun grantMicrophone(): Boolean = controller.grantMicrophone()

    fun startTalking() {
        // A missing microphone is reported with the general talk-failed message.
        controller.startTalking { failure ->
            when (failure) {
                TalkFailure.NO_SPEAKER -> say(R.string.sounds_talk_no_speaker)
                TalkFailure.NO_MICROPHONE -> say(R.string.sounds_talk_failed)
            }
        }
    }

    fun stopTalking() {
        controller.stopTalking()
    }

    fun add(uris: List<Uri>) {
        if (uris.isEmpty() || adding.value) return
        adding.value = true
        viewModelScope.launch {
            // Any exception thrown by controller.add is reported as Undecodable.
            val result =
                runCatching { controller.add(uris) }
                    .getOrElse { AddSoundResult.Undecodable }
            // The flag is cleared on every path, including failure, before the message is sent.
            adding.value = false
            when (result) {
                is AddSoundResult.Added ->
                    if (result.skipped > 0) {
                        say(R.string.sounds_added_some, result.added.size, result.skipped)
                    } else if (result.added.size == 1) {
                        say(R.string.sounds_added)
                    } else {
                        say(R.string.sounds_added_many, result.added.size)
                    }
                AddSoundResult.TooLarge -> say(R.string.sounds_add_too_large)
                AddSoundResult.Undecodable -> say(R.string.sounds_add_failed)
            }
        }
    }

    fun remove(sound: BoardSound.Custom) {
        controller.remove(sound)
    }

    private fun say(
        text: Int,
        vararg args: Any,
    ) {
        // trySend does not suspend, and its result is ignored, so a message is lost if the buffer
        // is full.
        _messages.trySend(SoundsMessage(text, args.toList()))
    }

    override fun onCleared() {
        // Release the microphone if a talk is still held when the screen goes away.
        controller.stopTalking()
    }

    companion object {
        /**
         * Keeps the upstream flows alive across short gaps in collection, such as a configuration
         * change.
         */
        private const val STOP_TIMEOUT_MS = 5_000L

        val Factory: ViewModelProvider.Factory =
            viewModelFactory {
                initializer {
                    // The cast requires the running Application to be an AppLauncherApplication.
                    val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as AppLauncherApplication
                    SoundsViewModel(
                        controller = app.container.soundsController,
                    )
                }
            }
    }
}
