package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.AppFilter

/**
 * Passes the chosen filter straight to the view model's onSelectFilter.
 */
private class OnSelectFilterRef(private val viewModel: HomeViewModel) : (AppFilter) -> Unit {
    override fun invoke(filter: AppFilter) = viewModel.onSelectFilter(filter)
}
