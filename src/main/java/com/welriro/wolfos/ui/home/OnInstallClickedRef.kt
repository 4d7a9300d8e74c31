package com.welriro.wolfos.ui.home

/**
 * Each invocation calls onInstallClicked; nothing is debounced or guarded here.
 */
private class OnInstallClickedRef(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.onInstallClicked()
}
