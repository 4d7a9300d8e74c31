package com.welriro.wolfos.ui.settings

import com.welriro.wolfos.core.model.ThemeMode

/** Named class for the theme-mode picker. */
private class ThemeModeSetter(
    private val viewModel: SettingsViewModel,
) : (ThemeMode) -> Unit {
    /**
     * The mode goes through as is, with no check against the current theme.
     */
    override fun invoke(mode: ThemeMode) = viewModel.setThemeMode(mode)
}
