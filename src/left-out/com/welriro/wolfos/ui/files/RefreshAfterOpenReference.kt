/*
 * Calls the view model's refresh as a no-argument function object.
 */
package com.welriro.wolfos.ui.files

private class RefreshAfterOpenReference(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
