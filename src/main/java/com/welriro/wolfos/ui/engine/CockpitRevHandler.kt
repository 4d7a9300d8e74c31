/*
 * A (Float) -> Unit callback whose throttle fraction reaches the controller's setRevThrottle
 * unchanged.
 */
package com.welriro.wolfos.ui.engine

/** Rev pad -> [EngineSoundViewModel.rev]. */
internal class CockpitRevHandler(private val viewModel: EngineSoundViewModel) : (Float) -> Unit {
    override fun invoke(throttle: Float) {
        viewModel.rev(throttle)
    }
}
