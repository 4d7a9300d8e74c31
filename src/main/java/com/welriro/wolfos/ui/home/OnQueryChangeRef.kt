package com.welriro.wolfos.ui.home

/**
 * Forwards each query string to the view model unchanged; holds no state.
 */
private class OnQueryChangeRef(private val viewModel: HomeViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.onQueryChange(query)
}
