/*
 * Wraps the view model's closeViewer call as a no-argument function object.
 */
package com.welriro.wolfos.ui.files

private class CloseViewerReference(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeViewer()
}
