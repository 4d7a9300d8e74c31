/*
 * Wraps the view model's lamp reload as a no-argument callback.
 */
package com.welriro.wolfos.ui.theming

internal class ReloadLamp(private val viewModel: ThemingViewModel) : () -> Unit {
    override fun invoke() = viewModel.reloadLamp()
}
