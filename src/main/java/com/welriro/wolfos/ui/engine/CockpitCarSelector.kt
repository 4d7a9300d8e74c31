package com.welriro.wolfos.ui.engine

/** Routes the car selection to [EngineSoundViewModel.selectCar]. */
internal class CockpitCarSelector(private val viewModel: EngineSoundViewModel) : (String) -> Unit {
    /**
     * Same as SoundCarSelector; both end in the same selectCar call.
     */
    override fun invoke(id: String) {
        viewModel.selectCar(id)
    }
}
