package com.welriro.wolfos.ui.split

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Calls onTouched for every pointer event, observed in the Initial pass.
internal suspend fun AwaitPointerEventScope.awaitTouches(onTouched: () -> Unit) {
    while (true) {
        // The Initial pass sees each event before children. Nothing is consumed, so they still get
        // it.
        awaitPointerEvent(PointerEventPass.Initial)
        onTouched()
    }
}
