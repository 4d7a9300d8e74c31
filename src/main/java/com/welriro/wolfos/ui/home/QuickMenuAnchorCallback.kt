package com.welriro.wolfos.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

import com.welriro.wolfos.core.model.CarApp

private class QuickMenuAnchorCallback(
    private val app: CarApp,
    private val quickMenu: MutableState<QuickMenuRequest?>,
) : (Rect) -> Unit {
    override fun invoke(anchor: Rect) {
        // Overwrites any earlier request, so only the latest app and anchor remain.
        quickMenu.value = QuickMenuRequest(app = app, anchor = anchor)
    }
}
