/*
 * Calls the view model's refresh; its body matches RefreshAfterOpenReference.
 */
package com.welriro.wolfos.ui.files

private class RefreshReference(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
