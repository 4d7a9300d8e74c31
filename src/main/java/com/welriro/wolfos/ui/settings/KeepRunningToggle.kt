package com.welriro.wolfos.ui.settings

/** Named class for the keep-running switch. */
private class KeepRunningToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * The switch state goes through unchanged; nothing is filtered or compared here.
     */
    override fun invoke(enabled: Boolean) = viewModel.setKeepRunning(enabled)
}
