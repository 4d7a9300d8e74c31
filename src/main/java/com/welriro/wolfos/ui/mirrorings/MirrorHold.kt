package com.welriro.wolfos.ui.mirrorings

import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind

/** Decides which displays are held rather than mirrored, and the hold delay after a touch. */
object MirrorHold {
    const val AFTER_TOUCH_MS = 2_000L

    /**
     * Only the driver cluster is held; every other display kind is mirrored.
     */
    fun holds(display: CarDisplay): Boolean = display.kind == DisplayKind.DRIVER_CLUSTER
}
