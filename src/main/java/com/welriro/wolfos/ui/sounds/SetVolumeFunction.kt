package com.welriro.wolfos.ui.sounds

/**
 * Forwards a volume value to the view model.
 */
private class SetVolumeFunction(private val viewModel: SoundsViewModel) :
    (Int) -> Unit {
    override fun invoke(p1: Int) {
        viewModel.setVolume(p1)
    }
}
