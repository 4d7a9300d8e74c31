/*
 * Pointer input handler that runs tap detection and calls the supplied onClose callback once for
 * every tap it recognizes.
 */
package com.welriro.wolfos.ui.home.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CloseOnTapHandler(
    private val onClose: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onClose() })
    }
}
