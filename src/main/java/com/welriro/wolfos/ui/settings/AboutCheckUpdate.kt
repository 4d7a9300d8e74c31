package com.welriro.wolfos.ui.settings

/** Named class for the About section's update check. */
private class AboutCheckUpdate(
    private val viewModel: UpdateViewModel,
) : () -> Unit {
    /**
     * Each call starts a new check; nothing here stops a repeat while one is running.
     */
    override fun invoke() = viewModel.check()
}
