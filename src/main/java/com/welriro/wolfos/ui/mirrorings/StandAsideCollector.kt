package com.welriro.wolfos.ui.mirrorings

import kotlinx.coroutines.flow.FlowCollector

internal class StandAsideCollector(
    private val viewModel: MirroringsViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.carStatusRepository.standAside(value)
        // Launcher memory is released only when standing aside, never on false.
        if (value) {
            viewModel.launcherMemory.release()
        }
    }
}
