/*
 * Places one pane on a grid by column, row and span.
 */
package com.welriro.wolfos.core.model

/**
 * Spans default to 1, so MAIN_PLUS_TWO's main pane sets rowSpan 2 to cover both rows.
 */
data class PaneCell(
    val paneId: Int,
    val column: Int,
    val row: Int,
    val columnSpan: Int = 1,
    val rowSpan: Int = 1,
)
