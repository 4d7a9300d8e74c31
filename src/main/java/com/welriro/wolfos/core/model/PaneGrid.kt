package com.welriro.wolfos.core.model

import kotlin.math.roundToInt

/**
 * The split desktop's pane grid: a rectangular screen described as a weighted
 * column x row grid whose cells may **span** several tracks. The preset
 * arrangements are grids too ([PaneArrangement.grid]).
 *
 * Pure pixel geometry lives here: where pane P draws at a given size, where
 * the dividers are and which panes abut are all functions of this value.
 */
data class PaneGrid(
    /** Column widths as weights; only the ratios matter. */
    val columns: List<Float>,
    /** Row heights as weights; only the ratios matter. */
    val rows: List<Float>,
    /** One [PaneCell] per visible pane, left-to-right then top-to-bottom. */
    val cells: List<PaneCell>,
) {
    val paneCount: Int get() = cells.size

    /**
     * The cell rectangle of every pane at canvas size `width` x `height` whose
     * dividers are [dividerPx] wide.
     */
    fun rects(width: Int, height: Int, dividerPx: Int): List<PaneRect> {
        if (width <= 0 || height <= 0) return emptyList()
        val xs = edges(width, columns, dividerPx)
        val ys = edges(height, rows, dividerPx)
        return cells.map { c ->
            PaneRect(
                paneId = c.paneId,
                rect = PixelRect(
                    left = xs[c.column].start,
                    top = ys[c.row].start,
                    right = xs[(c.column + c.columnSpan - 1).coerceIn(xs.indices)].end,
                    bottom = ys[(c.row + c.rowSpan - 1).coerceIn(ys.indices)].end,
                ),
            )
        }
    }

    /**
     * All draggable dividers with their live position bounds: keeping every
     * pane at least [minPanePx] on both sides of the cut. Only track
     * boundaries that no cell bridges on some stretch of the cross axis count.
     */
    fun dividers(width: Int, height: Int, dividerPx: Int, minPanePx: Int): List<PaneDivider> {
        if (width <= 0 || height <= 0) return emptyList()
        val xs = edges(width, columns, dividerPx)
        val ys = edges(height, rows, dividerPx)
        val result = mutableListOf<PaneDivider>()
        for (i in 0 until columns.size - 1) {
            // Vertical dividers sit between columns, so their extent runs along the row edges.
            crossing(i, Axis.VERTICAL, ys)?.let {
                result += divider(Axis.VERTICAL, i, xs, dividerPx, minPanePx, it)
            }
        }
        for (i in 0 until rows.size - 1) {
            crossing(i, Axis.HORIZONTAL, xs)?.let {
                result += divider(Axis.HORIZONTAL, i, ys, dividerPx, minPanePx, it)
            }
        }
        return result
    }

    /**
     * The direct spatial neighbour pairs (a face shared by panes with
     * overlapping cross-extent) with the middle of their shared edge.
     */
    fun neighbours(width: Int, height: Int, dividerPx: Int): List<PaneNeighbours> {
        val rs = rects(width, height, dividerPx)
        // A non-positive canvas gives no rects and therefore no neighbours.
        if (rs.size != cells.size) return emptyList()
        val result = mutableListOf<PaneNeighbours>()
        cells.forEachIndexed { i, a ->
            cells.forEachIndexed { j, b ->
                val ra = rs[i].rect
                val rb = rs[j].rect
                // Every ordered pair is visited, so each abutting pair is reported once, with a as
                // the left or upper pane.
                if (a.column + a.columnSpan == b.column) { // a's right face is b's left face
                    val top = maxOf(ra.top, rb.top)
                    val bottom = minOf(ra.bottom, rb.bottom)
                    // The overlap must be strictly positive. Panes in different rows overlap
                    // negatively because of the divider gap, and panes that only touch corners
                    // overlap by zero.
                    if (bottom > top) {
                        result += PaneNeighbours(
                            firstPaneId = a.paneId,
                            secondPaneId = b.paneId,
                            axis = Axis.VERTICAL,
                            centerX = (ra.right + rb.left) / 2,
                            centerY = (top + bottom) / 2,
                        )
                    }
                }
                if (a.row + a.rowSpan == b.row) { // a's bottom face is b's top face
                    val left = maxOf(ra.left, rb.left)
                    val right = minOf(ra.right, rb.right)
                    if (right > left) {
                        result += PaneNeighbours(
                            firstPaneId = a.paneId,
                            secondPaneId = b.paneId,
                            axis = Axis.HORIZONTAL,
                            centerX = (left + right) / 2,
                            centerY = (ra.bottom + rb.top) / 2,
                        )
                    }
                }
            }
        }
        return result
    }

    /**
     * The grid with [divider] dragged to position [toPx], redistributing the
     * two adjacent tracks' weights while their total — and so every other
     * track — stays fixed. The target is clamped to the divider's own bounds,
     * so callers may pass the raw drag position.
     */
    fun dragged(
        divider: PaneDivider,
        toPx: Int,
        width: Int,
        height: Int,
        dividerPx: Int,
    ): PaneGrid {
        val extent = if (divider.axis == Axis.VERTICAL) width else height
        val weights = if (divider.axis == Axis.VERTICAL) columns else rows
        val content = contentOf(extent, weights.size, dividerPx)
        // A canvas with no room beyond its dividers cannot be divided, so the grid is left
        // unchanged.
        if (content <= 0) return this
        // Turns the canvas position into a content position by dropping the dividers before this
        // track. newBefore is then a fraction of the content.
        val target = toPx.coerceIn(divider.minPx, divider.maxPx) - dividerPx * divider.track
        val newBefore = (target.toFloat() / content)
        // newBefore is compared with raw weight sums, which matches edges only while the weights
        // sum to 1. The weights from of do, and dragging keeps that total.
        val before = weights.take(divider.track).sum()
        // track + 1 is a valid index because dividers only emits tracks below size - 1.
        val pair = weights[divider.track] + weights[divider.track + 1]
        // Clamping to 0..pair keeps both weights non-negative whatever the drag overshoot. For
        // example, width 1000, dividerPx 10, weights 0.5/0.5 and toPx 600 give left ≈ 0.606 and
        // right ≈ 0.394, and edges then ends track 0 at 600.
        val left = (newBefore - before).coerceIn(0f, pair)
        val updated = weights.toMutableList()
        updated[divider.track] = left
        updated[divider.track + 1] = pair - left
        return if (divider.axis == Axis.VERTICAL) copy(columns = updated) else copy(rows = updated)
    }

    /**
     * A copy with [ids] assigned to the cells in order; cells beyond the end
     * of [ids] keep their pane id.
     */
    fun withPaneIds(ids: List<Int>): PaneGrid =
        copy(cells = cells.mapIndexed { i, c -> c.copy(paneId = ids.getOrElse(i) { c.paneId }) })

    /**
     * The grid with [paneId]'s cell removed and the survivors compacted to a
     * regular grid, keeping their order, or `null` when it was the last
     * visible pane.
     */
    fun without(paneId: Int): PaneGrid? {
        val remaining = cells.filter { it.paneId != paneId }
        if (remaining.isEmpty()) return null
        // Compaction discards spans and custom weights. Only the order of the surviving pane ids
        // is kept.
        val compact = rectangular(remaining.size)
        return compact.copy(
            cells = compact.cells.mapIndexed { i, c -> c.copy(paneId = remaining[i].paneId) },
        )
    }

    /** One track edge as a pixel range from [start] to [end]. */
    private data class Track(val start: Int, val end: Int)

    /**
     * Track edges along one axis: each track gets its weight's share of the
     * content (canvas minus the dividers between tracks) and starts one
     * divider-gap after the previous track's end. The last edge pins to the
     * canvas end (rounding drift folds into the last track); no track ends
     * before it starts or past the canvas end.
     */
    private fun edges(size: Int, weights: List<Float>, dividerPx: Int): List<Track> {
        val content = contentOf(size, weights.size, dividerPx).coerceAtLeast(0)
        /**
         * An all-zero weight list divides by 1 instead of 0, which avoids NaN edges.
         */
        val total = weights.sum().takeIf { it > 0f } ?: 1f
        var acc = 0f
        var prevEnd = 0
        return weights.mapIndexed { i, w ->
            acc += w / total
            // Every track but the last ends at its cumulative share of the content plus the
            // dividers before it. For example, width 1000, dividerPx 10 and weights 0.5/0.5 give
            // content 990, so track 0 is 0..495 and track 1 is 505..1000.
            val end = if (i == weights.lastIndex) size
            else (acc * content).roundToInt() + i * dividerPx
            val edge = Track(prevEnd, end.coerceIn(prevEnd, size))
            // The next track starts one divider width past this track's end, but never past the
            // canvas end.
            prevEnd = (edge.end + dividerPx).coerceAtMost(size)
            edge
        }
    }

    /**
     * The span of divider [track] along the cross axis, from the first to the
     * last [cross] track no cell bridges, or `null` when cells bridge the gap
     * everywhere (no real split line runs there).
     */
    private fun crossing(track: Int, axis: Axis, cross: List<Track>): IntRange? {
        val clear = cross.indices.filter { i -> cells.none { c -> hides(c, track, i, axis) } }
        if (clear.isEmpty()) return null
        // The span runs from the first clear line to the last, including any bridged lines in
        // between.
        return cross[clear.first()].start..cross[clear.last()].end
    }

    /**
     * Whether [cell] occupies divider [track] on the cross-axis index [line] —
     * i.e. a pane actually spans the cut there, so the gap it would cover is
     * not a real split line.
     */
    private fun hides(cell: PaneCell, track: Int, line: Int, axis: Axis): Boolean {
        val (along, alongSpan, across, acrossSpan) = if (axis == Axis.VERTICAL) {
            Spans(cell.column, cell.columnSpan, cell.row, cell.rowSpan)
        } else {
            Spans(cell.row, cell.rowSpan, cell.column, cell.columnSpan)
        }
        // A cell hides the cut when it covers both track and track + 1 along the axis, and covers
        // line across it.
        return along <= track && along + alongSpan - 1 > track &&
            across <= line && across + acrossSpan - 1 >= line
    }

    private data class Spans(val along: Int, val alongSpan: Int, val across: Int, val acrossSpan: Int)

    /** Builds one [PaneDivider], clamping its bounds so they can never invert. */
    private fun divider(
        axis: Axis,
        track: Int,
        along: List<Track>,
        dividerPx: Int,
        minPanePx: Int,
        cross: IntRange,
    ): PaneDivider {
        /**
         * Bounds are the divider's leading edge. For example, tracks 0..495 and 505..1000 with
         * minPanePx 100 and dividerPx 10 give lo 100 and hi 890, which leaves 100px on the far
         * side.
         */
        val lo = along[track].start + minPanePx
        val hi = along[track + 1].end - minPanePx - dividerPx
        return PaneDivider(
            axis,
            track,
            along[track].end,
            lo,
            // The pair may be narrower than two minimum panes: then the range is
            // empty and the divider pins in place rather than inverting.
            hi.coerceAtLeast(lo),
            cross.first,
            cross.last,
        )
    }

    companion object {
        /** Canvas extent minus the dividers separating [tracks] tracks. */
        private fun contentOf(size: Int, tracks: Int, dividerPx: Int): Int =
            size - dividerPx * (tracks - 1).coerceAtLeast(0)

        /**
         * A grid carrying [panes] panes: the preset arrangements up to four
         * panes, otherwise three columns with as many rows as needed.
         */
        fun rectangular(panes: Int): PaneGrid = when (panes.coerceAtLeast(1)) {
            1 -> PaneArrangement.SINGLE.grid()
            2 -> PaneArrangement.TWO_COLUMNS.grid()
            3 -> PaneArrangement.THREE_COLUMNS.grid()
            4 -> PaneArrangement.QUAD.grid()
            else -> {
                val columns = 3
                // Rows are found by rounding up. For example, 7 panes give 3 rows, with one pane
                // in the last row.
                of(columns, (panes + columns - 1) / columns, panes)
            }
        }

        /**
         * A [columns] x [rows] rectangular grid carrying [panes] panes
         * (default: every cell) in first-fill order — visible panes occupy the
         * first slots left-to-right, top-to-bottom.
         */
        fun of(columns: Int, rows: Int, panes: Int = columns * rows): PaneGrid = PaneGrid(
            columns = List(columns) { 1f / columns },
            rows = List(rows) { 1f / rows },
            cells = List(panes.coerceAtMost(rows * columns)) { slot ->
                PaneCell(paneId = slot, column = slot % columns, row = slot / columns)
            },
        )
    }
}
