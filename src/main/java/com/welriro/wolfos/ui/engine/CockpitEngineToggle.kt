package com.welriro.wolfos.ui.engine

/** Forwards the engine toggle to [EngineSoundViewModel.toggleEngine]. */
internal class CockpitEngineToggle(private val viewModel: EngineSoundViewModel) : () -> Unit {
    /**
     * Toggles rather than sets, so each call flips the current engine state.
     */
    override fun invoke() {
        viewModel.toggleEngine()
    }
}
