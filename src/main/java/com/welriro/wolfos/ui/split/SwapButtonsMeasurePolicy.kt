package com.welriro.wolfos.ui.split

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints

import com.welriro.wolfos.core.model.PaneNeighbours

// Fills the incoming constraints and centres each button on its pane pair;
// buttons without a matching pair are not placed.
private class SwapButtonsMeasurePolicy(
    private val pairs: List<PaneNeighbours>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Children get empty Constraints, so each button takes its own size, not the parent's
        // bounds.
        val placeables = measurables.map { it.measure(Constraints()) }
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEachIndexed { index, placeable ->
                val neighbours = pairs.getOrNull(index) ?: return@forEachIndexed
                // Integer division centres the button. A 41px button at centerX 500 gives 41 / 2 =
                // 20, so x = 480.
                placeable.place(
                    neighbours.centerX - placeable.width / 2,
                    neighbours.centerY - placeable.height / 2,
                )
            }
        }
    }
}
