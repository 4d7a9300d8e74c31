package com.welriro.wolfos.core.model

/**
 * Two panes abutting each other: [secondPaneId] sits beyond [firstPaneId] on
 * the right (VERTICAL) or below it (HORIZONTAL). [centerX] and [centerY] mark
 * the middle of their shared edge.
 */
data class PaneNeighbours(
    val firstPaneId: Int,
    val secondPaneId: Int,
    val axis: Axis,
    val centerX: Int,
    val centerY: Int,
)
