/*
 * A (SpeakerRoute) -> Unit callback passing each chosen route through the view model to the
 * controller's setRoute.
 */
package com.welriro.wolfos.ui.engine

import com.welriro.wolfos.data.sound.SpeakerRoute

/** Route pick -> [EngineSoundViewModel.setRoute]. */
internal class SoundRouteHandler(private val viewModel: EngineSoundViewModel) : (SpeakerRoute) -> Unit {
    override fun invoke(route: SpeakerRoute) {
        viewModel.setRoute(route)
    }
}
