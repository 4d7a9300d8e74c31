package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarApp

/**
 * Binds one app at construction, so every invocation launches that app.
 */
private class LaunchAppAction(
    private val viewModel: HomeViewModel,
    private val app: CarApp,
) : () -> Unit {
    override fun invoke() = viewModel.launch(app)
}
