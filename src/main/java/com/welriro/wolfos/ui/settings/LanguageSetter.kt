package com.welriro.wolfos.ui.settings

import com.welriro.wolfos.core.model.AppLanguage

/** Named class for the language picker. */
private class LanguageSetter(
    private val viewModel: SettingsViewModel,
) : (AppLanguage) -> Unit {
    /**
     * The language goes through as is, with no check against the active one.
     */
    override fun invoke(language: AppLanguage) = viewModel.setLanguage(language)
}
