package com.welriro.wolfos.core.model

/** One pane's cell rectangle on the desktop canvas. */
data class PaneRect(val paneId: Int, val rect: PixelRect)
