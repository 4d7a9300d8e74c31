package com.welriro.wolfos.ui.engine

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Rev pad pointer handling; ignores touches while disabled. */
internal class RevPadInput(
    private val enabled: Boolean,
    private val onRev: (Float) -> Unit,
    private val level: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The enabled flag is fixed when the handler is built, so a change only takes effect with
        // a new instance.
        if (!enabled) return
        // The same level state is handed to every gesture this handler starts.
        awaitEachGesture(RevPadGesture(onRev, this, level))
    }
}

/**
 * Touch-Y -> throttle fraction: the bottom edge of the pad maps to 0.15, the
 * top edge to full throttle. Clamped, since touches can leave the pad's bounds.
 */
internal fun PointerInputScope.revFraction(y: Float): Float = (0.15f + 0.85f * (1f - y / size.height)).coerceIn(0f, 1f)

/**
 * One rev on the pad: from the first touch the throttle follows the finger's height, and goes back
 * to zero when the finger lifts or the gesture is cancelled.
 */
internal fun RevPadGesture(
    onRev: (Float) -> Unit,
    scope: PointerInputScope,
    level: MutableFloatState,
): suspend AwaitPointerEventScope.() -> Unit = {
    val down = awaitFirstDown()
    try {
        level.floatValue = scope.revFraction(down.position.y)
        onRev(level.floatValue)
        while (true) {
            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            change.consume()
            level.floatValue = scope.revFraction(change.position.y)
            onRev(level.floatValue)
        }
    } finally {
        level.floatValue = 0f
        onRev(0f)
    }
}
