package com.welriro.wolfos.ui.mirrorings

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the car status while enabled, otherwise a single null. */
internal suspend fun MirroringsViewModel.emitStatusFlow(
    collector: FlowCollector<Any?>,
    enabled: Boolean,
) {
    // When disabled, the collector gets one null and completes without observing the repository.
    collector.emitAll(if (enabled) carStatusRepository.observeStatus() else flowOf<Any?>(null))
}
