/*
 * Forwards a path string to the view model's navigateTo as a function object.
 */
package com.welriro.wolfos.ui.files

private class NavigateToReference(private val viewModel: FilesViewModel) : (String) -> Unit {
    override fun invoke(path: String) = viewModel.navigateTo(path)
}
