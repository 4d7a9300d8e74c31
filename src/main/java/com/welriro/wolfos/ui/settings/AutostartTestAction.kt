package com.welriro.wolfos.ui.settings

/** Named class for the autostart test action. */
private class AutostartTestAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    /**
     * Every call runs the test again; nothing here stops repeat taps.
     */
    override fun invoke() = viewModel.testAutostart()
}
