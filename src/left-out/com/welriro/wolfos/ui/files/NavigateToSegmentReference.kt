/*
 * Passes a segment path straight to navigateTo; the body matches NavigateToReference.
 */
package com.welriro.wolfos.ui.files

private class NavigateToSegmentReference(private val viewModel: FilesViewModel) : (String) -> Unit {
    override fun invoke(path: String) = viewModel.navigateTo(path)
}
