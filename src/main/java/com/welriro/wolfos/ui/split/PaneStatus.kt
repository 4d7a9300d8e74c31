package com.welriro.wolfos.ui.split

/** Per-pane launch state. */
enum class PaneStatus {
    /**
     * EMPTY is the default status of a new PaneSlot.
     */
    EMPTY,
    STARTING,
    LIVE,
    REFUSED,
    UNAVAILABLE,
}
