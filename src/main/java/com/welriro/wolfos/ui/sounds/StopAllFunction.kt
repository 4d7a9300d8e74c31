package com.welriro.wolfos.ui.sounds

/**
 * Forwards the stop-all action to the view model.
 */
private class StopAllFunction(private val viewModel: SoundsViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.stopAll()
    }
}
