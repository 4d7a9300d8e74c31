package com.welriro.wolfos.ui.settings

import com.welriro.wolfos.core.model.DateDisplayFormat

/** Named class: passes the chosen date format to the view model. */
private class DateFormatSetter(
    private val viewModel: SettingsViewModel,
) : (DateDisplayFormat) -> Unit {
    /**
     * The chosen format goes through as is; picking the current one still calls through.
     */
    override fun invoke(format: DateDisplayFormat) = viewModel.setDateFormat(format)
}
