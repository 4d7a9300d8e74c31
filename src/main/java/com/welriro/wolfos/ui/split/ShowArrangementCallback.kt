package com.welriro.wolfos.ui.split

import com.welriro.wolfos.core.model.PaneArrangement

/**
 * Forwards the chosen arrangement to the view model unchanged, as a function value.
 */
private class ShowArrangementCallback(
    private val viewModel: SplitViewModel,
) : (PaneArrangement) -> Unit {
    override fun invoke(arrangement: PaneArrangement) = viewModel.show(arrangement)
}
