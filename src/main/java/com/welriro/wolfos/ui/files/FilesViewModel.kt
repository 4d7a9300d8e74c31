package com.welriro.wolfos.ui.files

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.data.files.FileEntry
import com.welriro.wolfos.data.files.FileKind
import com.welriro.wolfos.data.files.ListingResult
import com.welriro.wolfos.data.files.PreviewResult
import com.welriro.wolfos.data.files.FilesRepository
import com.welriro.wolfos.data.files.StageResult
import com.welriro.wolfos.data.files.kind
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the file browser's state machine over [FilesRepository].
 *
 * Path / listing state lives in [uiState]; the optional file viewer is a
 * single [ViewerState] embedded in it. Two coroutine jobs are tracked so
 * stale work is cancelled rather than raced: [listingJob] for directory
 * enumeration (a fast navigate cancels the previous listing) and
 * [viewerJob] for the in-flight open / staging.
 *
 * State transitions use CAS loops so concurrent updates compose correctly.
 */
class FilesViewModel(
    private val repository: FilesRepository,
    settingsRepository: SettingsRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(FilesUiState())
    val uiState: StateFlow<FilesUiState> = _uiState.asStateFlow()

    /** Icon size for the listing; follows the settings value. */
    val iconSize: StateFlow<FileIconSize> = settingsRepository.fileIconSize
        .stateIn(viewModelScope, SharingStarted.Eagerly, FileIconSize.DEFAULT)

    private var listingJob: Job? = null
    private var viewerJob: Job? = null

    init {
        // Start in internal storage.
        navigateTo("/sdcard")
    }

    /** Navigate to [path], cancelling the previous directory listing. */
    fun navigateTo(path: String) {
        // The listing coroutine writes its result without checking the path, so cancelling it here
        // is what keeps an older listing from overwriting the new path's entries.
        listingJob?.cancel()
        // Switching folders dismisses any open preview.
        closeViewer()

        // The previous entries stay visible while loading is true and are replaced only when the
        // new listing arrives.
        _uiState.update { state ->
            state.copy(
                path = path,
                segments = repository.segmentsOf(path),
                loading = true,
                error = null,
                notConnected = false,
            )
        }

        listingJob = viewModelScope.launch {
            val listing = repository.list(path)
            _uiState.update { state ->
                when (listing) {
                    is ListingResult.Success -> state.copy(
                        loading = false,
                        entries = listing.entries,
                        error = null,
                        notConnected = false,
                    )
                    is ListingResult.Error -> state.copy(
                        loading = false,
                        entries = emptyList(),
                        error = listing.message,
                        notConnected = false,
                    )
                    ListingResult.NotConnected -> state.copy(
                        loading = false,
                        entries = emptyList(),
                        error = null,
                        notConnected = true,
                    )
                }
            }
        }
    }

    /**
     * Open [entry]: navigate if it's navigable, otherwise open a dismissible
     * viewer via [openFile].
     */
    fun open(entry: FileEntry) {
        if (entry.isNavigable) {
            navigateTo(entry.path)
        } else {
            openFile(entry)
        }
    }

    /** Navigate to the parent directory of the current path. */
    fun up() {
        val current = uiState.value.path
        val parent = repository.parentOf(current)
        // If parentOf() returns the path unchanged, nothing happens, so up() at the top never
        // re-lists the same folder.
        if (parent != current) navigateTo(parent)
    }

    /** Re-list the current directory. */
    fun refresh() {
        // Refresh goes through navigateTo(), so it also closes any open viewer.
        navigateTo(uiState.value.path)
    }

    // ---- viewer ----

    /** Dismiss the viewer overlay and cancel any in-flight open / staging. */
    fun closeViewer() {
        viewerJob?.cancel()
        // Clearing the reference lets a later closeViewer() or openFile() skip cancelling a
        // finished job.
        viewerJob = null
        _uiState.update { it.copy(viewer = null) }
    }

    /** Start a fresh viewer for [entry] and kick off the read / stage. */
    private fun openFile(entry: FileEntry) {
        // Cancelling before replacing the viewer stops the old job's work from continuing in the
        // background. updateViewer() also drops its late writes.
        viewerJob?.cancel()
        val kind = entry.kind()
        _uiState.update { it.copy(viewer = ViewerState(entry, kind)) }
        viewerJob = viewModelScope.launch {
            when (kind) {
                FileKind.TEXT -> readText(entry)
                else -> stage(entry)
            }
        }
    }

    /**
     * Fetch a text preview. If the file turns out to be binary, hand off to
     * [stage] instead.
     */
    private suspend fun readText(entry: FileEntry) {
        when (val preview = repository.preview(entry)) {
            is PreviewResult.Text -> updateViewer(entry) {
                it.copy(text = preview.text, textTruncated = preview.truncated, loading = false)
            }
            // A binary result hands off to stage() inside the same viewerJob, so closeViewer()
            // still cancels it. The viewer keeps the TEXT kind set in openFile().
            PreviewResult.Binary -> stage(entry)
            is PreviewResult.Error -> updateViewer(entry) {
                it.copy(loading = false, error = preview.message)
            }
            PreviewResult.NotConnected -> updateViewer(entry) {
                // NotConnected only ends staging and leaves error null, so the viewer shows no
                // error message.
                it.copy(loading = false, error = null)
            }
        }
    }

    /**
     * Stage [entry] for the viewer, streaming progress into the viewer as
     * bytes arrive.
     *
     * Progress updates are throttled to at most one per [PROGRESS_STEP_BYTES].
     */
    private suspend fun stage(entry: FileEntry) {
        // lastReported is local to each staging run and starts at zero, so the first progress
        // report comes at 524,288 bytes. If a report fires at 600 KiB, the next needs at least
        // 1,112 KiB.
        var lastReported = 0L
        val result = repository.stage(entry) { received ->
            if (received - lastReported >= PROGRESS_STEP_BYTES) {
                lastReported = received
                updateViewer(entry) { it.copy(copied = received) }
            }
        }
        updateViewer(entry) { viewer ->
            when (result) {
                is StageResult.Ready -> viewer.copy(loading = false, file = result.file)
                is StageResult.TooLarge -> viewer.copy(loading = false, tooLarge = result.size)
                is StageResult.Error -> viewer.copy(loading = false, error = result.message)
                // As with the text preview, NotConnected only clears staging and sets no error.
                StageResult.NotConnected -> viewer.copy(loading = false)
            }
        }
    }

    /**
     * Apply [change] to the viewer only if it is still open and still showing
     * [entry] — guards against a late callback landing on a viewer the user
     * has since dismissed or replaced.
     */
    private fun updateViewer(entry: FileEntry, change: (ViewerState) -> ViewerState) {
        _uiState.update { state ->
            val viewer = state.viewer
            // Entries are matched by path, so any viewer showing the same path accepts the update.
            if (viewer == null || viewer.entry.path != entry.path) state
            else state.copy(viewer = change(viewer))
        }
    }

    companion object {
        /** Staging-progress granularity: one emission per 512 KiB. */
        private const val PROGRESS_STEP_BYTES = 512L * 1024

        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws if the application class is not AppLauncherApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                        as AppLauncherApplication
                val container = app.container
                FilesViewModel(container.filesRepository, container.settingsRepository)
            }
        }
    }
}
