package com.welriro.wolfos.ui.split

import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.PaneArrangement
import com.welriro.wolfos.core.model.PaneGrid
import com.welriro.wolfos.data.split.SplitLauncher
import com.welriro.wolfos.data.split.SplitSession

/**
 * State of the split screen: the arrangement and grid, the panes shown and
 * stashed, and the app list with its search query.
 */
data class SplitUiState(
    val arrangement: PaneArrangement = PaneArrangement.TWO_COLUMNS,

    val grid: PaneGrid = PaneArrangement.TWO_COLUMNS.grid(),

    val panes: List<PaneSlot> = emptyList(),

    /** Panes kept aside; their ids still count in [nextPaneId]. */
    val stashed: List<PaneSlot> = emptyList(),

    val dragging: Boolean = false,

    /** Null while unknown. */
    val hostAvailable: Boolean? = null,

    val menuFor: Int? = null,

    val chromeVisible: Boolean = true,

    val chromeNonce: Int = 0,

    val apps: List<CarApp> = emptyList(),

    val query: String = "",
) {
    val hasApp: Boolean get() = panes.any { it.app != null }

    /**
     * One past the highest id among shown and stashed panes (0 when there
     * are none), plus [ahead].
     */
    fun nextPaneId(ahead: Int): Int {
        val all = panes + stashed
        // Stashed ids count so a new id doesn't reuse a stashed one; e.g. shown 2 and 5, stashed
        // 7, ahead 1 gives 9.
        return (all.maxOfOrNull { it.paneId } ?: -1) + 1 + ahead
    }

    /**
     * Swaps the positions of the two panes and updates the grid's pane ids to
     * match. Null if either id isn't shown or both name the same pane.
     */
    fun swapped(first: Int, second: Int): SplitUiState? {
        val i = panes.indexOfFirst { it.paneId == first }
        val j = panes.indexOfFirst { it.paneId == second }
        if (i < 0 || j < 0 || i == j) return null
        val out = panes.toMutableList()
        // out[j] is read before the also block overwrites it, so each slot gets the other's old
        // pane without a temporary variable.
        out[i] = out[j].also { out[j] = out[i] }
        // Grid ids are rebuilt from the new pane order so grid slots and panes stay aligned.
        return copy(
            panes = out,
            grid = grid.withPaneIds(out.map { it.paneId }),
        )
    }

    /** What the live panes with an app must be pinned to. */
    fun pinTargets(): List<SplitLauncher.PinTarget> =
        panes
            .mapNotNull { slot ->
              val app = slot.app
              if (app == null || !slot.live) null
              else
                  SplitLauncher.PinTarget(
                      slot.paneId,
                      app.packageName,
                      slot.displayId,
                      slot.source.width,
                      slot.source.height,
                  )
            }

    /** Null when there are no panes; an empty pane maps to a null app. */
    fun session(): SplitSession? {
        if (panes.isEmpty()) return null
        // One entry per pane, empty ones included, so session positions match pane positions.
        return SplitSession(arrangement, panes.map { it.app?.let { a -> SplitSession.PaneApp(a.packageName, a.activityName) } })
    }
}
