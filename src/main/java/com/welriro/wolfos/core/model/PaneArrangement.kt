package com.welriro.wolfos.core.model

/**
 * Bố cục cửa sổ; [panes] là số ô của bố cục.
 */
enum class PaneArrangement(val panes: Int) {
    /**
     * Keep panes equal to the cell count of grid(), e.g. MAIN_PLUS_TWO lists three cells and QUAD
     * uses 2 columns × 2 rows.
     */
    SINGLE(1),
    TWO_COLUMNS(2),
    TWO_ROWS(2),
    THREE_COLUMNS(3),
    MAIN_PLUS_TWO(3),
    QUAD(4);

    /** Lưới mặc định của bố cục. */
    fun grid(): PaneGrid = when (this) {
        // SINGLE is one full-width, full-height cell holding pane 0.
        SINGLE -> PaneGrid(
            columns = listOf(1f), rows = listOf(1f),
            cells = listOf(PaneCell(0, 0, 0)),
        )
        TWO_COLUMNS -> PaneGrid.of(columns = 2, rows = 1)
        TWO_ROWS -> PaneGrid.of(columns = 1, rows = 2)
        THREE_COLUMNS -> PaneGrid.of(columns = 3, rows = 1)
        // Ô chính chiếm cả cột trái (hai hàng), hai ô nhỏ xếp chồng ở cột phải.
        MAIN_PLUS_TWO -> PaneGrid(
            columns = listOf(0.6f, 0.4f),
            rows = listOf(0.5f, 0.5f),
            cells = listOf(
                PaneCell(0, column = 0, row = 0, rowSpan = 2),
                PaneCell(1, column = 1, row = 0),
                PaneCell(2, column = 1, row = 1),
            ),
        )
        QUAD -> PaneGrid.of(columns = 2, rows = 2)
    }
}
