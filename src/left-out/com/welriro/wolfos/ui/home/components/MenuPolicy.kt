/*
 * Lays out two children across the full incoming constraints: the first is sized and placed
 * exactly over the anchor rectangle, and the second, a menu bubble, is measured to a capped width
 * and positioned by placeMenu. The anchor and origin share a coordinate space, and origin holds
 * this layout's offset in it. Until origin is set, nothing is measured or placed. Progress is read
 * only inside the layer blocks, so animating it changes scale and alpha without re-measuring. At
 * least two measurables are required.
 */
package com.welriro.wolfos.ui.home.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class MenuPolicy(
    private val anchor: Rect,
    private val origin: MutableState<Offset?>,
    private val progress: State<Float>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val containerWidth = constraints.maxWidth
        val containerHeight = constraints.maxHeight
        val localOrigin = origin.value

        // With no origin yet, the layout still fills the constraints, but both children stay
        // unmeasured and unplaced.
        if (localOrigin == null) {
            return layout(containerWidth, containerHeight) {}
        }

        // Ancla pasada a coordenadas locales del layout.
        val relocatedAnchor = anchor.translate(-localOrigin)
        val margin = EDGE_MARGIN.roundToPx()
        // Fixed constraints force the first child to the anchor's rounded size, e.g. a 96.4 by
        // 80.6 px rect becomes 96 by 81.
        val anchorPlaceable = measurables[0].measure(
            Constraints.fixed(
                width = (relocatedAnchor.right - relocatedAnchor.left).roundToInt(),
                height = (relocatedAnchor.bottom - relocatedAnchor.top).roundToInt(),
            ),
        )
        // The width is MENU_WIDTH capped to the container minus both margins, e.g. a 300 px
        // container with 16 px margins allows at most 268; coerceAtLeast keeps a tiny container
        // from giving negative constraints.
        val bubbleWidth = minOf(
            MENU_WIDTH.roundToPx(),
            (containerWidth - margin * 2).coerceAtLeast(0),
        )
        // The height can shrink to the content but never exceeds the container minus both margins.
        val bubblePlaceable = measurables[1].measure(
            Constraints(
                minWidth = bubbleWidth,
                maxWidth = bubbleWidth,
                maxHeight = (containerHeight - margin * 2).coerceAtLeast(0),
            ),
        )
        val placement = placeMenu(
            anchor = relocatedAnchor,
            menuSize = IntSize(bubblePlaceable.width, bubblePlaceable.height),
            containerSize = IntSize(containerWidth, containerHeight),
            margin = margin,
            gap = MENU_GAP.roundToPx(),
            layoutDirection = layoutDirection,
        )

        return layout(containerWidth, containerHeight) {
            anchorPlaceable.placeWithLayer(
                x = relocatedAnchor.left.roundToInt(),
                y = relocatedAnchor.top.roundToInt(),
            ) {
                // El icono crece ligeramente con el progreso.
                val reveal = progress.value
                // At progress 1 the anchor is drawn 6% larger, and at 0 it is unscaled.
                scaleX = 1f + reveal * 0.06f
                scaleY = scaleX
            }
            bubblePlaceable.placeWithLayer(position = placement.position) {
                val reveal = progress.value
                // Only alpha is clamped, e.g. progress 1.1 gives alpha 1 but scale 1.02.
                alpha = reveal.coerceIn(0f, 1f)
                scaleX = 0.8f + reveal * (1f - 0.8f)
                scaleY = scaleX
                // The bubble grows from the corner or point chosen by placeMenu.
                transformOrigin = placement.origin
            }
        }
    }
}
