/*
 * Calls the view model's up as a no-argument function object.
 */
package com.welriro.wolfos.ui.files

private class UpReference(private val viewModel: FilesViewModel) : () -> Unit {
    override fun invoke() = viewModel.up()
}
