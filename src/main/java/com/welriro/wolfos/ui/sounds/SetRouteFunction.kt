package com.welriro.wolfos.ui.sounds

import com.welriro.wolfos.data.sound.SpeakerRoute

/**
 * Forwards a speaker route choice to the view model.
 */
private class SetRouteFunction(private val viewModel: SoundsViewModel) :
    (SpeakerRoute) -> Unit {
    override fun invoke(p1: SpeakerRoute) {
        viewModel.setRoute(p1)
    }
}
