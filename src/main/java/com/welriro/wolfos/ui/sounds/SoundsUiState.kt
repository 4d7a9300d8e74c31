package com.welriro.wolfos.ui.sounds

import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.core.model.BuiltInSound
import com.welriro.wolfos.data.sound.OutsideState
import com.welriro.wolfos.data.sound.SpeakerRoute

/** Everything the Sounds screen renders. */
data class SoundsUiState(
    val route: SpeakerRoute = SpeakerRoute.OUTSIDE,
    val volume: Int = 100,
    val sounds: List<BoardSound> = BuiltInSound.entries.map { BoardSound.BuiltIn(it) },
    val playing: Set<String> = emptySet(),                       // ids currently playing
    val outside: OutsideState = OutsideState.OFF,
    val adding: Boolean = false,                                 // import in flight
)
