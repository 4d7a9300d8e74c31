package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarDisplay

/**
 * Passes the chosen display to onInstallDisplayChosen without any validation.
 */
private class InstallDisplayChosenRef(private val viewModel: HomeViewModel) : (CarDisplay) -> Unit {
    override fun invoke(display: CarDisplay) = viewModel.onInstallDisplayChosen(display)
}
