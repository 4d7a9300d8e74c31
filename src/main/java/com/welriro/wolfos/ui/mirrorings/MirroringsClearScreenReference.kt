package com.welriro.wolfos.ui.mirrorings

/**
 * A no-argument callback that clears the screen through the view model.
 */
internal class MirroringsClearScreenReference(
    private val viewModel: MirroringsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.clearScreen()
    }
}
