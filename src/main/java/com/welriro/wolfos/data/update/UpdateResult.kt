package com.welriro.wolfos.data.update

import com.welriro.wolfos.core.model.UpdateRelease

/**
 * The outcome of one update check. [Failed] carries a short reason; [NotConfigured] means no check was made.
 */
sealed interface UpdateResult {
    data class Available(val release: UpdateRelease) : UpdateResult
    /**
     * Covers HTTP 204 and any release whose versionCode is not above the installed one.
     */
    data object UpToDate : UpdateResult

    data object NotConfigured : UpdateResult
    data class Failed(val reason: String) : UpdateResult
}
