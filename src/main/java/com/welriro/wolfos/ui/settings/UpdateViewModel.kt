/*
 * Runs the app's self-update flow and exposes it as a single StateFlow of UpdateUiState. Two job
 * slots keep work apart: work holds user-started checks and downloads, and autoWork holds silent
 * background checks. A manual check cancels any pending auto check, and any active work blocks new
 * actions. A download goes through the library repository with a size and SHA-256 check, then
 * through the install action, and the outcome becomes the next state. later() writes a snooze to
 * settings, and autoCheck() reads it before offering a release.
 */
package com.welriro.wolfos.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.BuildConfig
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.InstallOutcome
import com.welriro.wolfos.data.apps.AppActionsRepository
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.update.UpdateRepository
import com.welriro.wolfos.data.update.UpdateResult
import com.welriro.wolfos.data.update.UpdateSnooze
import com.welriro.wolfos.data.update.shouldPrompt
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Drives the self-update flow: check for a newer release, download the APK, then install it
 * over the running app.
 */
class UpdateViewModel(
    private val updateRepository: UpdateRepository,
    private val libraryRepository: LibraryRepository,
    private val appActions: AppActionsRepository,
    private val settingsRepository: SettingsRepository,
    private val clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through the read-only view below.
     */
    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /** Version of this build. */
    val currentVersionName: String = BuildConfig.VERSION_NAME
    val currentVersionCode: Int = BuildConfig.VERSION_CODE

    /**
     * Kept apart from work so that check() can cancel a silent check without touching a running
     * download.
     */
    private var autoWork: Job? = null
    /**
     * Set before the launch, so the interval counts from when the attempt starts, even if every
     * retry fails.
     */
    private var lastAutoCheckAt: Long? = null
    private var work: Job? = null

    /**
     * Silent background check, at most once per [AUTO_CHECK_INTERVAL_MS]. Failed checks are
     * retried a few times. The update is only offered when the card is free and the release
     * isn't snoozed.
     */
    fun autoCheck() {
        // A running user action, a running auto check, or a card that is already in use (checking,
        // offered, downloading, failed update) each suppress the silent check.
        if (work?.isActive == true) return
        if (autoWork?.isActive == true) return
        if (!_state.value.leavesRoomForOffer) return
        val last = lastAutoCheckAt
        // With last = 0, a call at 21,599,999 ms returns and a call at 21,600,000 ms goes ahead.
        if (last != null && clock() - last < AUTO_CHECK_INTERVAL_MS) return
        lastAutoCheckAt = clock()
        autoWork = viewModelScope.launch {
            var result = updateRepository.check()
            var attempt = 0
            // Only Failed is retried, so there are at most four checks two minutes apart;
            // NotConfigured and UpToDate end silently.
            while (result is UpdateResult.Failed && attempt < AUTO_CHECK_RETRIES) {
                delay(AUTO_CHECK_RETRY_DELAY_MS)
                result = updateRepository.check()
                attempt++
            }
            val release = (result as? UpdateResult.Available)?.release ?: return@launch
            val snooze = settingsRepository.updateSnooze.first()
            if (!shouldPrompt(release.versionCode, snooze, clock())) return@launch
            // The state is read again because it may have changed during the retries and the
            // snooze lookup, and an offer must not overwrite it.
            if (_state.value.leavesRoomForOffer) {
                _state.value = UpdateUiState.Available(release)
            }
        }
    }

    /** States an automatic offer may replace. */
    private val UpdateUiState.leavesRoomForOffer: Boolean
        get() = this is UpdateUiState.Idle ||
            this is UpdateUiState.UpToDate ||
            this is UpdateUiState.CheckFailed

    fun check() {
        if (work?.isActive == true) return
        // Without this, a late auto result could replace the result of the manual check.
        autoWork?.cancel()
        work = viewModelScope.launch {
            _state.value = UpdateUiState.Checking
            _state.value = when (val result = updateRepository.check()) {
                is UpdateResult.Available -> UpdateUiState.Available(result.release)
                UpdateResult.UpToDate -> UpdateUiState.UpToDate
                UpdateResult.NotConfigured ->
                    UpdateUiState.CheckFailed(R.string.update_not_configured)
                is UpdateResult.Failed ->
                    UpdateUiState.CheckFailed(R.string.update_check_failed, result.reason)
            }
        }
    }

    fun downloadAndInstall() {
        if (work?.isActive == true) return
        // The release comes only from an Available state, so this does nothing unless an update is
        // on offer.
        val release = (_state.value as? UpdateUiState.Available)?.release ?: return
        work = viewModelScope.launch {
            _state.value = UpdateUiState.Downloading(0f)
            // The progress callback only updates while the state is still Downloading, so a late
            // tick cannot overwrite a later state; a null file means the download or its
            // verification failed.
            val file = libraryRepository.download(
                id = "wolfos-update-${release.versionCode}",
                url = release.apkUrl,
                expectedSize = release.sizeBytes,
                extension = "apk",
                expectedSha256 = release.sha256,
            ) { progress -> if (_state.value is UpdateUiState.Downloading) _state.value = UpdateUiState.Downloading(progress) }
            if (file == null) {
                _state.value = UpdateUiState.UpdateFailed(R.string.update_download_failed)
                return@launch
            }

            // The app label stays null until the installer reports it through onInstalling.
            _state.value = UpdateUiState.Installing(null)
            // A foreign signing key surfaces as INSTALL_FAILED_UPDATE_INCOMPATIBLE in the
            // outcome handling below. grantAll makes this self-update carry its grants and the
            // restart of the app as the post-install script.
            val outcome = appActions.installApk(
                uri = Uri.fromFile(file),
                displayId = null,
                grantAll = true,
                onProgress = { },
                onInstalling = { appLabel -> _state.value = UpdateUiState.Installing(appLabel) },
            )
            // The downloaded APK is deleted whatever the outcome, before the result is shown.
            file.delete()
            _state.value = when (outcome) {
                is InstallOutcome.Installed -> UpdateUiState.Installed
                // This state carries the repository's download address, so the UI has something to
                // show when installing is not allowed.
                InstallOutcome.NoPrivilege -> UpdateUiState.NoPrivilege(updateRepository.downloadAddress)
                is InstallOutcome.Failed -> UpdateUiState.UpdateFailed(
                    // A signature mismatch means the APK was signed with a different key.
                    if (outcome.detail?.contains(SIGNATURE_MISMATCH) == true)
                        R.string.update_signature_mismatch
                    else R.string.update_install_failed,
                    outcome.detail,
                )
                // NotAnApk has no detail to pass on, so it gets the generic install-failed
                // message.
                InstallOutcome.NotAnApk -> UpdateUiState.UpdateFailed(R.string.update_install_failed)
            }
        }
    }

    /**
     * "Remind me tomorrow": hides the update card and snoozes the prompt for this release
     * for 24h.
     */
    fun later() {
        // Only a release on offer can be snoozed, and the snooze is keyed to its versionCode.
        val release = (_state.value as? UpdateUiState.Available)?.release ?: return
        // The card is hidden at once, and the snooze is then saved asynchronously in
        // viewModelScope.
        dismiss()
        viewModelScope.launch {
            settingsRepository.setUpdateSnooze(
                UpdateSnooze(
                    versionCode = release.versionCode,
                    until = clock() + SNOOZE_MS,
                ),
            )
        }
    }

    fun dismiss() {
        // Dismissal is ignored while the current state is busy, so a download or install in
        // progress cannot be hidden.
        if (_state.value.isBusy) return
        _state.value = UpdateUiState.Idle
    }

    companion object {
        /**
         * 6 h = 21,600,000 ms between silent checks.
         */
        private const val AUTO_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
        private const val AUTO_CHECK_RETRIES = 3
        /**
         * 2 min = 120,000 ms between retries.
         */
        private const val AUTO_CHECK_RETRY_DELAY_MS = 2 * 60 * 1000L
        private const val SIGNATURE_MISMATCH = "INSTALL_FAILED_UPDATE_INCOMPATIBLE"

        /** "Later" silences a release's prompt this long. */
        private const val SNOOZE_MS = 24 * 60 * 60 * 1000L

        /**
         * Builds the view model from the application's container, leaving the clock at its
         * System.currentTimeMillis default.
         */
        val Factory = viewModelFactory {
            initializer {
                val c = (this[APPLICATION_KEY] as AppLauncherApplication).container
                UpdateViewModel(
                    c.updateRepository,
                    c.libraryRepository,
                    c.appActionsRepository,
                    c.settingsRepository,
                )
            }
        }
    }
}
