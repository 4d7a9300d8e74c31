package com.welriro.wolfos.ui.engine

import androidx.compose.runtime.DisposableEffectResult

/**
 * Zero is sent on every dispose, even when no rev is in progress.
 */
class RevPadDisposable(private val onRev: (Float) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // Any disposal of the pad returns the throttle to idle.
        onRev(0f)
    }
}
