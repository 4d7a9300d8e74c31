package com.welriro.wolfos.ui.settings

/** Named class for the date visibility switch. */
private class DateVisibilityToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(visible: Boolean) = viewModel.setDateVisible(visible)
}
