package com.welriro.wolfos.data.gesture

import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind

/**
 * Swipe order, as the driver experiences the row of screens: driver, then centre, then
 * passenger.
 */
val SWIPE_SCREEN_ORDER =
    listOf(DisplayKind.DRIVER_CLUSTER, DisplayKind.CENTER_STACK, DisplayKind.PASSENGER)

/** The screens a swipe can move between, left-to-right, ordered by kind and then by display id. */
fun screensLeftToRight(displays: List<CarDisplay>): List<CarDisplay> =
    displays
        .filter { it.kind in SWIPE_SCREEN_ORDER }
        .sortedWith(
            compareBy(
                { SWIPE_SCREEN_ORDER.indexOf(it.kind) },
                { it.displayId },
            )
        )

/**
 * The screen a left/right swipe sends the work to, or null when [from] is not in the row or
 * at the end of the row (no wrap).
 */
fun neighbourTowards(
    displays: List<CarDisplay>,
    from: Int,
    direction: SwipeDirection,
): CarDisplay? {
    // The row is rebuilt on each call, so it follows the current display list.
    val row = screensLeftToRight(displays)
    val index = row.indexOfFirst { it.displayId == from }
    // A [from] that is not in the row, such as an unknown id, gives no neighbour.
    if (index < 0) return null
    val next = if (direction == SwipeDirection.RIGHT) index + 1 else index - 1
    // Stepping past either end gives null: RIGHT from the third screen looks up index 3 and finds
    // nothing.
    return row.getOrNull(next)
}
