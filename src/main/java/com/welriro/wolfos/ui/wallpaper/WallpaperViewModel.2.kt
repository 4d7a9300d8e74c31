package com.welriro.wolfos.ui.wallpaper

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.core.model.CapabilityReason
import com.welriro.wolfos.core.model.LibraryWallpaper
import com.welriro.wolfos.core.model.OperationResult
import com.welriro.wolfos.core.model.SavedWallpaper
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperCrop
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.core.model.WallpaperTarget
import com.welriro.wolfos.data.ambient.DriverClusterController
import com.welriro.wolfos.data.ambient.PassengerAmbientController
import com.welriro.wolfos.data.displays.DisplayRepository
import com.welriro.wolfos.data.library.LibraryRepository
import com.welriro.wolfos.data.library.VideoThumbnails
import com.welriro.wolfos.data.library.WallpaperLibraryResult
import com.welriro.wolfos.data.privilege.ExecResult
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.settings.SettingsRepository
import com.welriro.wolfos.data.wallpaper.SavedWallpapers
import com.welriro.wolfos.data.wallpaper.WallpaperCapabilityProbe
import com.welriro.wolfos.data.wallpaper.WallpaperRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class WallpaperViewModel(
    private val repository: WallpaperRepository,
    private val capabilityProbe: WallpaperCapabilityProbe,
    private val displayRepository: DisplayRepository,
    val privilege: PrivilegeManager,
    private val settings: SettingsRepository,
    private val library: LibraryRepository,
    val videoThumbnails: VideoThumbnails,
    private val saved: SavedWallpapers,
    val ambient: PassengerAmbientController,
    val cluster: DriverClusterController,
) : ViewModel() {
    /** Display selected in the UI. */
    private val selectedDisplayId = MutableStateFlow(0)
    /**
     * Used for displays with no home config of their own.
     */
    private val scaleMode = MutableStateFlow(WallpaperScaleMode.COVER)

    /** Whether the passenger display's ambient setting is on. */
    val passengerAmbient: StateFlow<Boolean> =
        settings.passengerAmbient.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /** The passenger display's own brightness share, as a percentage. */
    val passengerBrightness: StateFlow<Int> =
        settings.passengerBrightness.stateIn(viewModelScope, SharingStarted.Eagerly, 100)

    /** Whether the passenger display is the screen being configured right now. */
    val ambientScreenSelected: StateFlow<Boolean> =
        selectedDisplayId.map { it == ambient.passengerDisplayId() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Whether the dash cluster is the screen being configured right now. */
    val clusterScreenSelected: StateFlow<Boolean> =
        selectedDisplayId.map { it == cluster.clusterDisplayId() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** The dash cluster's opacity, as a percentage. */
    val clusterOpacity: StateFlow<Int> =
        settings.clusterOpacity.stateIn(viewModelScope, SharingStarted.Eagerly, 100)

    /** The dash cluster's vignette, as a percentage. */
    val clusterVignette: StateFlow<Int> =
        settings.clusterVignette.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Whether the passenger and cluster displays each carry their own home wallpaper. */
    val screenWallpapers: StateFlow<ScreenWallpapers> =
        combine(
            repository.configs,
            displayRepository.observeDisplays().map { }.onStart { emit(Unit) },
        ) { configs, _ ->
            fun has(displayId: Int?) =
                displayId != null && configs[WallpaperConfig.keyOf(displayId, WallpaperTarget.HOME)] != null
            ScreenWallpapers(
                passenger = has(ambient.passengerDisplayId()),
                cluster = has(cluster.clusterDisplayId()),
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), ScreenWallpapers())

    private val _libraryState = MutableStateFlow(WallpaperLibraryState())
    val libraryState: StateFlow<WallpaperLibraryState> = _libraryState.asStateFlow()

    /** Bumped after a remedy runs, so the capability probe re-evaluates what is left. */
    private val remedyTick = MutableStateFlow(0)

    private val _message = MutableStateFlow<WallpaperMessage?>(null)
    val message: StateFlow<WallpaperMessage?> = _message.asStateFlow()

    val uiState: StateFlow<WallpaperUiState> =
        combine(
            displayRepository.observeDisplays(),
            repository.configs,
            selectedDisplayId,
            combine(scaleMode, privilege.backendState, ::wallpaperUiState),
            remedyTick,
        ) { displays, configs, selected, (mode, backend), _ ->
            WallpaperUiState(
                displays = displays,
                configs = configs,
                capabilities = capabilityProbe.probe(selected),
                selectedDisplayId = selected,
                // Reflect the config actually set on the selected display, falling back to the default mode.
                scaleMode = configs[WallpaperConfig.keyOf(selected, WallpaperTarget.HOME)]?.scaleMode ?: mode,
                canApplyRemedy = backend,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            initialValue = WallpaperUiState(),
        )

    val savedWallpapers: StateFlow<List<SavedWallpaper>> =
        saved.all.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), emptyList())

    /** Switches the display the next wallpaper is applied to. */
    fun selectDisplay(displayId: Int) {
        selectedDisplayId.value = displayId
    }

    private var libraryJob: Job? = null
    private var libraryCountJob: Job? = null
    private var libraryCursor: String? = null

    /** Restarts the library from its first page and refreshes its counts. */
    fun refreshLibrary() {
        // Cancels an older read so its page cannot overwrite the restarted list.
        libraryJob?.cancel()
        // Clearing the cursor blocks loadMoreLibrary until the fresh first page sets a new one, so
        // nothing is appended onto a list about to be replaced.
        libraryCursor = null
        libraryJob = viewModelScope.launch { readLibrary(cursor = null) }
        libraryCountJob?.cancel()
        libraryCountJob = viewModelScope.launch {
            val counts = library.wallpaperCounts()
            _libraryState.update { it.copy(counts = counts) }
        }
    }

    /** Fetches the next library page when the user reaches the end of the grid. */
    fun loadMoreLibrary() {
        // A null cursor means there are no further pages, or a refresh has reset paging and its
        // first page has not landed yet.
        val cursor = libraryCursor ?: return
        // Skips when a page read is still running, so the same cursor is never fetched twice and
        // two appends cannot interleave.
        if (libraryJob?.isActive == true) return
        libraryJob = viewModelScope.launch { readLibrary(cursor) }
    }

    /** Reads one page into the library state, appending when [cursor] is set. */
    private suspend fun readLibrary(cursor: String?) {
        val append = cursor != null
        _libraryState.update {
            if (append) it.copy(loadingMore = true, error = null)
            else it.copy(loading = true, loadingMore = false, error = null)
        }
        when (val result = library.wallpapers(cursor)) {
            is WallpaperLibraryResult.Success -> {
                // A null nextCursor ends paging, and hasMore below follows from it.
                libraryCursor = result.nextCursor
                var fresh: List<LibraryWallpaper> = emptyList()
                _libraryState.update { current ->
                    // Never list one item twice across pages.
                    val base = if (append) current.wallpapers else emptyList()
                    val seen = base.mapTo(HashSet()) { it.id }
                    // seen.add returns false for an id already present, so this drops items listed
                    // on earlier pages and repeats within this page too. The update lambda can
                    // rerun on contention, and fresh is reassigned each time, so it always matches
                    // the list that was actually stored.
                    fresh = result.wallpapers.filter { seen.add(it.id) }
                    current.copy(
                        loading = false,
                        loadingMore = false,
                        hasMore = result.nextCursor != null,
                        configured = true,
                        wallpapers = base + fresh,
                        error = null,
                    )
                }
                // Stills are requested only for items newly added by this page, not for the whole
                // list again.
                makeMissingStills(fresh)
            }
            WallpaperLibraryResult.NotConfigured -> _libraryState.update {
                it.copy(
                    loading = false,
                    loadingMore = false,
                    hasMore = false,
                    configured = false,
                    wallpapers = emptyList(),
                )
            }
            is WallpaperLibraryResult.Error -> _libraryState.update {
                // The list and cursor are kept on error, so the grid stays and paging can resume.
                it.copy(loading = false, loadingMore = false, error = result.reason)
            }
        }
    }

    /** Makes stills for the given wallpapers that lack one. */
    private fun makeMissingStills(items: List<LibraryWallpaper>) {
        viewModelScope.launch { cacheVideoThumbnails(items, videoThumbnails) }
    }

    private suspend fun cacheVideoThumbnails(history: List<LibraryWallpaper>, videoThumbnails: VideoThumbnails) {
        // Only videos without a preview need an extracted frame.
        val videos = history.filter { it.kind == WallpaperKind.VIDEO && it.previewUrl == null }
        // Frames are extracted one video at a time, in history order.
        for (wall in videos) {
            val result: File? = videoThumbnails.frameFor(wall.id, wall.url)
            if (result != null) {
                // update applies atomically and publishes each still as soon as it exists; a null
                // frame leaves that video without one.
                _libraryState.update { current ->
                    current.copy(stills = current.stills + (wall.id to result.path))
                }
            }
        }
    }

    private var libraryApplyJob: Job? = null

    /** Downloads a library item (once) and applies it like a manually picked file. */
    fun applyFromLibrary(wallpaper: LibraryWallpaper) {
        // Ignored while another library item is being looked up, downloaded or applied.
        if (_libraryState.value.busyId != null || libraryApplyJob?.isActive == true) return
        libraryApplyJob = viewModelScope.launch {
            // Already downloaded once — apply it from disk, no fetch, no progress bar.
            val cached = saved.find(wallpaper.id)
            if (cached != null) {
                // The disk copy is applied without touching busyId or the progress bar.
                _message.value = apply(Uri.fromFile(cached.file), cached.kind).toMessage()
                return@launch
            }

            _libraryState.update { it.copy(busyId = wallpaper.id, progress = 0f) }
            val target = saved.fileFor(wallpaper)
            val file = library.download(
                wallpaper.id,
                wallpaper.url,
                wallpaper.sizeBytes,
                target.extension,
                wallpaper.sha256,
                target.parentFile,
                onProgress = { done -> _libraryState.update { it.copy(progress = done) } },
            )
            // A null file means the download did not produce a file. Busy state is cleared and an
            // UNKNOWN failure is reported.
            if (file == null) {
                _libraryState.update { it.copy(busyId = null, progress = 0f) }
                _message.value = WallpaperMessage(CapabilityReason.UNKNOWN, applied = false)
                return@launch
            }
            // The file is recorded before applying, so later calls find it through saved.find and
            // skip the download.
            saved.record(wallpaper, file)
            _libraryState.update { it.copy(busyId = null, progress = 0f) }
            _message.value = apply(Uri.fromFile(file), wallpaper.kind).toMessage()
        }
    }

    /** Applies a wallpaper kept on disk by the library. */
    fun applySaved(wallpaper: SavedWallpaper) {
        viewModelScope.launch {
            _message.value = apply(Uri.fromFile(wallpaper.file), wallpaper.kind).toMessage()
        }
    }

    /** Removes a saved wallpaper from disk, unless any display still uses it. */
    fun deleteSaved(wallpaper: SavedWallpaper) {
        viewModelScope.launch {
            // Checks one snapshot of the current configs, and silently does nothing if any config
            // still references this file.
            val inUse = repository.configs.first().values.any { it.uses(wallpaper) }
            if (inUse) return@launch
            saved.delete(wallpaper)
        }
    }

    fun setScaleMode(mode: WallpaperScaleMode) {
        scaleMode.value = mode
        viewModelScope.launch {
            // A null result means there was nothing to reframe, so no message is shown. The chosen
            // mode still becomes the default for the next wallpaper.
            val result = repository.reframe(
                displayId = selectedDisplayId.value,
                target = WallpaperTarget.HOME,
                scaleMode = mode,
            ) ?: return@launch
            _message.value = result.toMessage()
        }
    }

    fun dismissMessage() {
        _message.value = null
    }

    private var cropJob: Job? = null

    /** Applies a crop to the selected display's home wallpaper. */
    fun applyCrop(crop: WallpaperCrop) {
        // The display id and size are captured now, so changing the selection afterwards does not
        // redirect this crop.
        val displayId = selectedDisplayId.value
        val state = uiState.value
        // Crop against the display's own size, or a fallback size when it is unknown.
        val display = state.displays.firstOrNull { it.displayId == displayId }
            ?.takeIf { it.widthPx > 0 && it.heightPx > 0 }
        val canvasWidth = display?.widthPx ?: FALLBACK_WIDTH_PX
        val canvasHeight = display?.heightPx ?: FALLBACK_HEIGHT_PX
        // Drop any in-flight crop, so an older result never lands after this one.
        cropJob?.cancel()
        cropJob = viewModelScope.launch {
            val result = repository.applyCrop(
                displayId = displayId,
                target = WallpaperTarget.HOME,
                crop = crop,
                width = canvasWidth,
                height = canvasHeight,
            ) ?: return@launch
            // A successful crop shows no message; only failures are reported.
            if (result is OperationResult.Failure) _message.value = result.toMessage()
        }
    }

    fun onMediaPicked(uri: Uri, kind: WallpaperKind) {
        viewModelScope.launch {
            _message.value = apply(uri, kind).toMessage()
        }
    }

    /**
     * The scale mode is the selected display's current home config mode if it has one, otherwise
     * the chosen default.
     */
    private suspend fun apply(uri: Uri, kind: WallpaperKind) = repository.setWallpaper(
        displayId = selectedDisplayId.value,
        target = WallpaperTarget.HOME,
        source = uri,
        kind = kind,
        scaleMode = uiState.value.scaleMode,
    )

    /**
     * Partial still counts as applied but carries its limitation as the reason.
     */
    private fun OperationResult<WallpaperConfig>.toMessage() = when (this) {
        is OperationResult.Success -> WallpaperMessage(null, applied = true)
        is OperationResult.Partial -> WallpaperMessage(limitation, applied = true)
        is OperationResult.Failure -> WallpaperMessage(reason, applied = false)
    }

    fun applyRemedy(command: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { executeRemedy(command) }
            // The bump happens only after the command has finished on IO, so the re-probe sees its
            // effect.
            remedyTick.value++
        }
    }

    /**
     * Executes a remedy command through the privileged shell, using the default timeout,
     * and returns the result.
     */
    private fun executeRemedy(command: String): ExecResult? = privilege.exec(command)

    fun clearCurrent() {
        viewModelScope.launch {
            repository.clear(
                displayId = selectedDisplayId.value,
                target = WallpaperTarget.HOME,
            )
        }
    }

    /** Persists the passenger display's own ambient-light switch, and applies it live. */
    fun setPassengerAmbient(enabled: Boolean) {
        viewModelScope.launch {
            settings.setPassengerAmbient(enabled)
            // The controller is notified only after the new value is stored.
            ambient.onWallpaperChanged()
        }
    }

    /** Persists the passenger display's own brightness share, and applies it live. */
    fun setPassengerBrightness(percent: Int) {
        viewModelScope.launch {
            settings.setPassengerBrightness(percent)
            ambient.onWallpaperChanged()
        }
    }

    /** Persists the dash cluster's opacity, and applies it live. */
    fun setClusterOpacity(percent: Int) {
        viewModelScope.launch {
            // The cluster is notified only after the new value is stored.
            settings.setClusterOpacity(percent)
            cluster.onAppearanceChanged()
        }
    }

    /** Persists the dash cluster's vignette, and applies it live. */
    fun setClusterVignette(percent: Int) {
        viewModelScope.launch {
            settings.setClusterVignette(percent)
            cluster.onAppearanceChanged()
        }
    }

    companion object {
        /**
         * Keeps upstream flows running for 5 s after the last subscriber leaves, so a short gap
         * such as a configuration change does not restart them.
         */
        private const val STOP_TIMEOUT_MS = 5_000L

        /** Used when the display's real size is unknown. */
        private const val FALLBACK_WIDTH_PX = 1_920

        /**
         * Paired with FALLBACK_WIDTH_PX as the canvas for crops on displays of unknown size.
         */
        private const val FALLBACK_HEIGHT_PX = 1_080

        val Factory = viewModelFactory {
            initializer {
                // Assumes the application object is an AppLauncherApplication; anything else fails
                // the cast.
                val container = (this[APPLICATION_KEY] as AppLauncherApplication).container
                WallpaperViewModel(
                    repository = container.wallpaperRepository,
                    capabilityProbe = container.wallpaperCapabilityProbe,
                    displayRepository = container.displayRepository,
                    privilege = container.privilege,
                    settings = container.settingsRepository,
                    library = container.libraryRepository,
                    videoThumbnails = container.videoThumbnails,
                    saved = container.savedWallpapers,
                    ambient = container.passengerAmbientController,
                    cluster = container.driverClusterController,
                )
            }
        }
    }
}
