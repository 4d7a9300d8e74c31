package com.welriro.wolfos.data.sound

import com.welriro.wolfos.core.model.BoardSound

/** What importing a group of sounds turned out to be. */
sealed interface AddSoundResult {
    /** [added] were kept; [skipped] were not. */
    data class Added(val added: List<BoardSound.Custom>, val skipped: Int) : AddSoundResult

    /** The pick was too large. */
    data object TooLarge : AddSoundResult

    /** The pick could not be decoded. */
    data object Undecodable : AddSoundResult
}
