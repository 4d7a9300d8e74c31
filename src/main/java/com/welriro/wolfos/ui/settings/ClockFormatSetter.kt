package com.welriro.wolfos.ui.settings

import com.welriro.wolfos.core.model.ClockFormat

/** Named class: passes the chosen clock format to the view model. */
private class ClockFormatSetter(
    private val viewModel: SettingsViewModel,
) : (ClockFormat) -> Unit {
    /**
     * The chosen format goes through as is; picking the current one still calls through.
     */
    override fun invoke(format: ClockFormat) = viewModel.setClockFormat(format)
}
