/*
 * Possible results of installing a package: installed with an optional label, not an APK, no
 * privilege, or failed with detail.
 */
package com.welriro.wolfos.core.model

sealed interface InstallOutcome {
    data class Installed(val appLabel: String?) : InstallOutcome
    data object NotAnApk : InstallOutcome
    data object NoPrivilege : InstallOutcome
    data class Failed(val detail: String?) : InstallOutcome
}
