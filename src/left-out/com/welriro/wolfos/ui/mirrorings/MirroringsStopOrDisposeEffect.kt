/*
 * Closes the view model when the lifecycle owner stops or the effect leaves composition, so
 * mirroring does not outlive the visible screen.
 */
package com.welriro.wolfos.ui.mirrorings

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

internal class MirroringsStopOrDisposeEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val viewModel: MirroringsViewModel,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        viewModel.close()
    }
}
