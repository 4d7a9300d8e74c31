package com.welriro.wolfos.ui.sounds

import com.welriro.wolfos.core.model.BoardSound

/**
 * Forwards a sound tap to the view model.
 */
private class PlaySoundFunction(private val viewModel: SoundsViewModel) :
    (BoardSound) -> Unit {
    override fun invoke(p1: BoardSound) {
        viewModel.play(p1)
    }
}
