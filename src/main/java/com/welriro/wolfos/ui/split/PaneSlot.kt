package com.welriro.wolfos.ui.split

import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.data.split.PaneSize

/**
 * One pane in the split layout. Slots without an app have a null [app].
 */
data class PaneSlot(
    val paneId: Int,
    val app: CarApp? = null,
    /** Display id this slot renders into ([NO_DISPLAY] when there is none). */
    val displayId: Int = NO_DISPLAY,
    val status: PaneStatus = PaneStatus.EMPTY,
    val source: PaneSize = PaneSize(0, 0),
) {
    /** Whether the pane is live and has a display. */
    val live: Boolean get() = status == PaneStatus.LIVE && displayId != NO_DISPLAY

    companion object {
        /**
         * A LIVE status without a display id other than this still reads as not live.
         */
        const val NO_DISPLAY = -1
    }
}
