package com.welriro.wolfos.ui.home

/**
 * Forwards the chosen move target to onMoveTargetChosen without changing it.
 */
private class MoveTargetChosenRef(private val viewModel: HomeViewModel) : (MoveTarget) -> Unit {
    override fun invoke(target: MoveTarget) = viewModel.onMoveTargetChosen(target)
}
