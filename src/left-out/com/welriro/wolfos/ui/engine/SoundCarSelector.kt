package com.welriro.wolfos.ui.engine

/** Routes the car selection to [EngineSoundViewModel.selectCar]. */
internal class SoundCarSelector(private val viewModel: EngineSoundViewModel) : (String) -> Unit {
    /**
     * Takes the car id exactly as the picker reports it, without any checks.
     */
    override fun invoke(id: String) {
        viewModel.selectCar(id)
    }
}
