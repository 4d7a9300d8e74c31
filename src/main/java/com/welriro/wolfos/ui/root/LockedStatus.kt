/*
 * Tells apart a pending first check, an unactivated or unconfigured license, and a failed check
 * that carries its CheckFailure.
 */
package com.welriro.wolfos.ui.root

import com.welriro.wolfos.data.license.CheckFailure

/** Why a feature isn't available. */
internal sealed interface LockedStatus {
    data object FirstCheck : LockedStatus

    data object NotActivated : LockedStatus

    data object NotConfigured : LockedStatus

    data class CouldNotCheck(val failure: CheckFailure) : LockedStatus
}
