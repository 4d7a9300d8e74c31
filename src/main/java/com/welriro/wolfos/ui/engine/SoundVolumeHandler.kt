/*
 * A (Float) -> Unit callback; each volume reaches the controller's setVolume unchanged, via the
 * view model.
 */
package com.welriro.wolfos.ui.engine

/** Volume change -> [EngineSoundViewModel.setVolume]. */
internal class SoundVolumeHandler(private val viewModel: EngineSoundViewModel) : (Float) -> Unit {
    override fun invoke(volume: Float) {
        viewModel.setVolume(volume)
    }
}
