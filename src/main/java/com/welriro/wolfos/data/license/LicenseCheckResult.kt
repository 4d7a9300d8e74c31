package com.welriro.wolfos.data.license

import com.welriro.wolfos.core.model.LicenseCheck

/**
 * The outcome of one license check.
 */
sealed interface LicenseCheckResult {
    /** The server was reached and answered. `check.active` says whether it licensed us. */
    data class Answered(val check: LicenseCheck) : LicenseCheckResult

    /**
     * The server could not be reached, or it answered something we could not
     * read.
     */
    data class Failed(val failure: CheckFailure) : LicenseCheckResult

    /** Nothing is configured to ask. */
    data object NotConfigured : LicenseCheckResult
}
