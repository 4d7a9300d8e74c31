/*
 * Outcome of an app action: Done with optional detail, Delegated, or Failed with an optional
 * throwable.
 */
package com.welriro.wolfos.core.model

sealed interface AppActionResult {
    data class Done(val detail: String? = null) : AppActionResult
    data object Delegated : AppActionResult
    data class Failed(val throwable: Throwable? = null) : AppActionResult
}
