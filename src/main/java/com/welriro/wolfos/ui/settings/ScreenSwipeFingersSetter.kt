package com.welriro.wolfos.ui.settings

/** Named class for the screen-swipe finger-count choice. */
private class ScreenSwipeFingersSetter(
    private val viewModel: SettingsViewModel,
) : (Int) -> Unit {
    /**
     * There is no range check here, so zero or negative counts are passed on.
     */
    override fun invoke(fingers: Int) = viewModel.setScreenSwipeFingers(fingers)
}
