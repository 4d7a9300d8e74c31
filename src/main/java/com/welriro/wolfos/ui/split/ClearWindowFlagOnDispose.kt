package com.welriro.wolfos.ui.split

import android.view.Window
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

// Clears FLAG_ALT_FOCUSABLE_IM on the host window when the effect is disposed.
private class ClearWindowFlagOnDispose(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null window nothing is cleared. Other window flags are left untouched.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }
}
