/*
 * Adapts a six-argument touch callback to the view model, passing the index, the id, x and y
 * arrays and both times through unchanged and in order.
 */
package com.welriro.wolfos.ui.mirrorings

internal class MirroringsTouchReference(
    private val viewModel: MirroringsViewModel,
) : Function6<Int, IntArray, FloatArray, FloatArray, Long, Long, Unit> {
    override fun invoke(
        index: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        timeMs: Long,
        elapsedMs: Long,
    ) {
        viewModel.onTouch(
            index,
            ids,
            xs,
            ys,
            timeMs,
            elapsedMs
        )
    }
}
