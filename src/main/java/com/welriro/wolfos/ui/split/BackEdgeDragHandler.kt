package com.welriro.wolfos.ui.split

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tracks how far a horizontal drag has pulled. dragAmount is multiplied by inward, so its sign
 * picks the direction that counts. Dragging back never takes pulled below zero.
 */
private class BackEdgeDragHandler(
    private val pulled: MutableFloatState,
    private val fingerY: MutableFloatState,
    private val needed: Float,
    private val onBack: () -> Unit,
    private val inward: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Back fires only when a drag ends at or past needed, never on cancel. pulled is zeroed
        // before onBack runs.
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                pulled.floatValue = 0f
                fingerY.floatValue = offset.y
            },
            onDragEnd = {
                val reached = pulled.floatValue >= needed
                pulled.floatValue = 0f
                if (reached) onBack()
            },
            onDragCancel = { pulled.floatValue = 0f },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                pulled.floatValue = maxOf(0f, pulled.floatValue + dragAmount * inward)
                fingerY.floatValue = change.position.y
            },
        )
    }
}
