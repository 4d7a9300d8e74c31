/*
 * Maps each emitted mirror status to whether it equals HELD and passes that boolean downstream.
 */
package com.welriro.wolfos.ui.mirrorings

import kotlinx.coroutines.flow.FlowCollector

internal class HeldStatusCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<MirrorStatus> {
    override suspend fun emit(value: MirrorStatus) {
        downstream.emit(value == MirrorStatus.HELD)
    }
}
