/*
 * When disposed, empties the host's actions list and sets its open flag to false.
 */
package com.welriro.wolfos.ui.components

import androidx.compose.runtime.DisposableEffectResult

private class ScreenActionsHostDisposable(private val host: ScreenActionsHost) : DisposableEffectResult {
    override fun dispose() {
        host.actions = emptyList()
        host.open = false
    }
}
