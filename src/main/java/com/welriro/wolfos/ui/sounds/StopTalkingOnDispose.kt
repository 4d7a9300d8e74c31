package com.welriro.wolfos.ui.sounds

import androidx.compose.runtime.DisposableEffectResult

private class StopTalkingOnDispose(private val viewModel: SoundsViewModel) : DisposableEffectResult {
    /**
     * Releases talk audio when this leaves composition, so it is not left held with no button to
     * end it.
     */
    override fun dispose() {
        viewModel.stopTalking()
    }
}
