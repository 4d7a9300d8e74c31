package com.welriro.wolfos.ui.settings

/** Named class for the clock visibility switch. */
private class ClockVisibilityToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(visible: Boolean) = viewModel.setClockVisible(visible)
}
