package com.welriro.wolfos.ui.settings

/** Named class for the screen swipe switch. */
private class ScreenSwipeToggle(
    private val viewModel: SettingsViewModel,
) : (Boolean) -> Unit {
    /**
     * Both on and off go straight through; nothing is filtered here.
     */
    override fun invoke(enabled: Boolean) = viewModel.setScreenSwipe(enabled)
}
