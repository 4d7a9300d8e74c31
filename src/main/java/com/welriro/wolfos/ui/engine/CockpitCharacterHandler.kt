/*
 * An instance serves as the (EngineCharacter) -> Unit callback for character picks, holding the
 * view model it calls.
 */
package com.welriro.wolfos.ui.engine

import com.welriro.wolfos.data.engine.EngineCharacter

/** Character pick -> [EngineSoundViewModel.setCharacter]. */
internal class CockpitCharacterHandler(private val viewModel: EngineSoundViewModel) : (EngineCharacter) -> Unit {
    override fun invoke(character: EngineCharacter) {
        viewModel.setCharacter(character)
    }
}
