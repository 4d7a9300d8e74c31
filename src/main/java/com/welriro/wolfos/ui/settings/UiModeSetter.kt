package com.welriro.wolfos.ui.settings

import com.welriro.wolfos.core.model.UiMode

/** Named class for the interface style picker — passes the chosen [UiMode] to the view model. */
private class UiModeSetter(
    private val viewModel: SettingsViewModel,
) : (UiMode) -> Unit {
    /**
     * The chosen mode goes through as is; picking the current one still calls through.
     */
    override fun invoke(mode: UiMode) = viewModel.setUiMode(mode)
}
