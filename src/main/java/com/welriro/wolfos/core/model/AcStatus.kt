/*
 * Pairs an AcState with a busy flag and maps it to a switch position that is null when the state
 * is UNKNOWN.
 */
package com.welriro.wolfos.core.model

data class AcStatus(val state: AcState, val busy: Boolean = false) {
    val switchPosition: Boolean? get() = when (state) {
        AcState.ON -> true
        AcState.OFF -> false
        AcState.UNKNOWN -> null
    }
    companion object { val UNKNOWN = AcStatus(AcState.UNKNOWN) }
}
