/*
 * Views a mirror status flow as a boolean held flow; each collect call collects upstream again
 * through a fresh collector.
 */
package com.welriro.wolfos.ui.mirrorings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HeldStatusFlow(
    private val upstream: Flow<MirrorStatus>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(HeldStatusCollector(collector))
    }
}
