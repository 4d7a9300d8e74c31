/*
 * The wallpaper tab: a screen chooser, the preview stage where the current picture is cropped by
 * pan and pinch, FIT/COVER, pick image or video, clear, the capability banner and the message
 * bar, the passenger and cluster settings, and the online library with its filters, saved
 * wallpapers and paging. Every action goes back to WallpaperViewModel.
 */
package com.welriro.wolfos.ui.wallpaper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil3.compose.rememberAsyncImagePainter
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.Capability
import com.welriro.wolfos.core.model.LibraryWallpaper
import com.welriro.wolfos.core.model.SavedWallpaper
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperCrop
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.SectionCaption
import com.welriro.wolfos.ui.components.SectionHeader
import com.welriro.wolfos.ui.components.SegmentedGroup
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.library.messageRes
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.label
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Used when the selected display's size is unknown, as the view model's crop canvas does. */
private const val FALLBACK_SCREEN_ASPECT = 1_920f / 1_080f

/** How close to the end of the grid the next library page is asked for. */
private const val LOAD_MORE_AHEAD = 4

@Composable
fun WallpaperScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: WallpaperViewModel = viewModel(factory = WallpaperViewModel.Factory),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val libraryState = viewModel.libraryState.collectAsStateWithLifecycle()
    val saved by viewModel.savedWallpapers.collectAsStateWithLifecycle()
    val message by viewModel.message.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val layoutDirection = LocalLayoutDirection.current

    // The library is read when the tab is first shown.
    LaunchedEffect(Unit) { viewModel.refreshLibrary() }

    // A picked document is kept readable across restarts where the provider allows it.
    fun picked(kind: WallpaperKind): (Uri?) -> Unit = { uri ->
        if (uri != null) {
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            viewModel.onMediaPicked(uri, kind)
        }
    }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), picked(WallpaperKind.IMAGE))
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), picked(WallpaperKind.VIDEO))

    val pageInsets = PaddingValues(
        start = contentPadding.calculateStartPadding(layoutDirection) + 20.dp,
        top = contentPadding.calculateTopPadding() + 16.dp,
        end = contentPadding.calculateEndPadding(layoutDirection) + 20.dp,
        bottom = contentPadding.calculateBottomPadding() + 20.dp,
    )
    val actions = listOf(
        StackAction(Icons.Rounded.Refresh, stringResource(R.string.stack_wallpaper_refresh), viewModel::refreshLibrary),
    )

    ScreenActionStack(actions, modifier) {
        Row(
            modifier = Modifier.fillMaxSize().padding(pageInsets),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(
                modifier = Modifier.weight(1f).fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                SectionHeader(stringResource(R.string.wallpaper_title))
                Text(
                    stringResource(R.string.wallpaper_subtitle),
                    style = MaterialTheme.typography.bodySmall,
                    color = LocalGlassPalette.current.ink3,
                )
                ScreenChooser(state, onSelect = DisplaySelector(viewModel))
                message?.let { MessageBar(it, onDismiss = viewModel::dismissMessage) }
                val capability = state.capabilities?.let { caps ->
                    if (state.selectedDisplayId == 0) caps.forKind(state.currentConfig?.kind ?: WallpaperKind.IMAGE)
                    else caps.perDisplay
                }
                if (capability != null && capability !is Capability.Available) {
                    WallpaperCapabilityBanner(
                        capability,
                        onApplyRemedy = if (state.canApplyRemedy) viewModel::applyRemedy else null,
                    )
                }
                PreviewStage(state, applyCrop = CropApplier(viewModel))
                GlassCard(modifier = Modifier.fillMaxWidth()) {
                    SectionCaption(stringResource(R.string.wallpaper_fit_label))
                    SegmentedGroup(
                        options = WallpaperScaleMode.entries.toList(),
                        selected = state.scaleMode,
                        onSelect = ScaleModeSetter(viewModel),
                        labelOf = {
                            stringResource(if (it == WallpaperScaleMode.FIT) R.string.wallpaper_fit else R.string.wallpaper_cover)
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    )
                    SectionCaption(stringResource(R.string.wallpaper_media_label), Modifier.padding(top = 12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        FilledTonalButton(onClick = { pickImage.launch(arrayOf("image/*")) }) {
                            Icon(Icons.Default.Image, contentDescription = null)
                            Text(stringResource(R.string.wallpaper_pick_image), modifier = Modifier.padding(start = 8.dp))
                        }
                        FilledTonalButton(onClick = { pickVideo.launch(arrayOf("video/*")) }) {
                            Icon(Icons.Default.Movie, contentDescription = null)
                            Text(stringResource(R.string.wallpaper_pick_video), modifier = Modifier.padding(start = 8.dp))
                        }
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = CurrentClearer(viewModel), enabled = state.currentConfig != null) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.wallpaper_clear))
                        }
                    }
                }
                ScreenSettings(viewModel)
            }
            GlassCard(modifier = Modifier.weight(1.2f).fillMaxSize()) {
                LibraryGrid(viewModel, libraryState, saved, state.configs)
            }
        }
    }
}

// --- Screen chooser ---------------------------------------------------------------------------

@Composable
private fun ScreenChooser(state: WallpaperUiState, onSelect: (Int) -> Unit) {
    var expanded by rememberSaveable { mutableStateOf(true) }
    val selected = state.displays.firstOrNull { it.displayId == state.selectedDisplayId }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionCaption(stringResource(R.string.wallpaper_screen_label), Modifier.weight(1f))
            if (selected != null) {
                Text(selected.label(), style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(end = 8.dp))
            }
            TextButton(onClick = { expanded = !expanded }) {
                Text(stringResource(if (expanded) R.string.wallpaper_hide_screens else R.string.wallpaper_show_screens))
            }
        }
        if (expanded) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                state.displays.forEach { display ->
                    FilterChip(
                        selected = display.displayId == state.selectedDisplayId,
                        onClick = { onSelect(display.displayId) },
                        label = { Text(display.label()) },
                    )
                }
            }
        }
    }
}

// --- Message bar ------------------------------------------------------------------------------

@Composable
private fun MessageBar(message: WallpaperMessage, onDismiss: () -> Unit) {
    val palette = LocalGlassPalette.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (message.applied) palette.accent.copy(alpha = 0.18f) else MaterialTheme.colorScheme.errorContainer,
    ) {
        Row(modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(if (message.applied) R.string.wallpaper_applied else R.string.wallpaper_not_applied),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                message.reason?.let { Text(stringResource(it.textRes()), style = MaterialTheme.typography.bodySmall) }
            }
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.wallpaper_dismiss)) }
        }
    }
}

// --- Preview and crop -------------------------------------------------------------------------

/** What the stage shows: the picture's aspect and, for a video, its first frame. */
private class StageSource(val aspect: Float, val frame: Bitmap?)

@Composable
private fun PreviewStage(state: WallpaperUiState, applyCrop: (WallpaperCrop) -> Unit) {
    val context = LocalContext.current
    val palette = LocalGlassPalette.current
    val config = state.currentConfig
    val display = state.displays.firstOrNull { it.displayId == state.selectedDisplayId }
        ?.takeIf { it.widthPx > 0 && it.heightPx > 0 }
    val screenAspect = display?.let { it.widthPx.toFloat() / it.heightPx } ?: FALLBACK_SCREEN_ASPECT
    // The stage always shows the uncropped original; the crop is drawn on top of it.
    val source = config?.let { it.sourceUri ?: it.uri }
    val stage by produceState<StageSource?>(null, source, config?.kind) {
        value = when {
            source == null -> null
            config?.kind == WallpaperKind.VIDEO -> videoFirstFrame(context, source)?.let {
                StageSource(it.width.toFloat() / it.height, it)
            }
            else -> withContext(Dispatchers.IO) { imageAspect(context, source) }?.let { StageSource(it, null) }
        }
    }
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        SectionCaption(stringResource(R.string.wallpaper_preview))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .aspectRatio(screenAspect)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.Black)
                .border(1.dp, palette.ink.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            val shown = stage
            if (config != null && source != null && shown != null) {
                CropStage(config, source, shown, screenAspect, applyCrop)
            } else if (config != null) {
                CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
            }
        }
        if (config != null) {
            Text(
                stringResource(R.string.wallpaper_crop_hint),
                style = MaterialTheme.typography.bodySmall,
                color = palette.ink3,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}

@Composable
private fun CropStage(
    config: WallpaperConfig,
    source: String,
    stage: StageSource,
    screenAspect: Float,
    applyCrop: (WallpaperCrop) -> Unit,
) {
    // A video on the main screen can't be cropped, so it is shown as the mode frames it.
    val croppable = config.kind == WallpaperKind.IMAGE || config.displayId != 0
    val crop = remember(source, config.scaleMode, config.crop, stage.aspect, screenAspect) {
        mutableStateOf<WallpaperCrop?>(config.crop ?: CropMath.preset(config.scaleMode, stage.aspect, screenAspect))
    }
    val moving = remember { mutableStateOf(false) }
    val touched = remember { mutableStateOf(false) }
    val commit = rememberUpdatedState(applyCrop)
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds()
            .then(
                if (croppable) {
                    // Keyed on the crop's state too, which a commit or a mode switch replaces.
                    Modifier.pointerInput(source, stage.aspect, screenAspect, crop) {
                        trackCropGesture(crop, moving, stage.aspect, screenAspect, touched, commit)
                    }
                } else Modifier,
            ),
    ) {
        val current = crop.value ?: return@BoxWithConstraints
        val cropWidth = current.right - current.left
        val cropHeight = current.bottom - current.top
        if (cropWidth <= 0f || cropHeight <= 0f) return@BoxWithConstraints
        // The whole picture, placed so that the crop's edges meet the frame's edges.
        val imageWidth = maxWidth / cropWidth
        val imageHeight = maxHeight / cropHeight
        val imageModifier = Modifier
            .wrapContentSize(Alignment.TopStart, unbounded = true)
            .offset(x = -maxWidth * (current.left / cropWidth), y = -maxHeight * (current.top / cropHeight))
            .requiredSize(imageWidth, imageHeight)
        val frame = stage.frame
        if (frame != null) {
            Image(frame.asImageBitmap(), contentDescription = null, modifier = imageModifier, contentScale = ContentScale.FillBounds)
        } else {
            Image(
                rememberAsyncImagePainter(source),
                contentDescription = null,
                modifier = imageModifier,
                contentScale = ContentScale.FillBounds,
            )
        }
    }
}

/** Width over height of the image at [source], from its header only; null when unreadable. */
private fun imageAspect(context: android.content.Context, source: String): Float? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    context.contentResolver.openInputStream(Uri.parse(source))?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth > 0 && bounds.outHeight > 0) bounds.outWidth.toFloat() / bounds.outHeight else null
}.getOrNull()

// --- Passenger and cluster settings ------------------------------------------------------------

@Composable
private fun ScreenSettings(viewModel: WallpaperViewModel) {
    val ambientSelected by viewModel.ambientScreenSelected.collectAsStateWithLifecycle()
    val clusterSelected by viewModel.clusterScreenSelected.collectAsStateWithLifecycle()
    val screenWallpapers by viewModel.screenWallpapers.collectAsStateWithLifecycle()
    if (!ambientSelected && !clusterSelected) return
    var open by rememberSaveable { mutableStateOf(true) }
    val palette = LocalGlassPalette.current
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionCaption(stringResource(R.string.wallpaper_screen_settings), Modifier.weight(1f))
            IconButton(onClick = { open = !open }) {
                Icon(Icons.Default.Tune, contentDescription = stringResource(R.string.wallpaper_screen_settings))
            }
        }
        if (!open) return@GlassCard
        if (ambientSelected) {
            val ambientOn by viewModel.passengerAmbient.collectAsStateWithLifecycle()
            val brightness by viewModel.passengerBrightness.collectAsStateWithLifecycle()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.passenger_ambient_title), style = MaterialTheme.typography.bodyLarge)
                    Text(stringResource(R.string.passenger_ambient_body), style = MaterialTheme.typography.bodySmall, color = palette.ink3)
                }
                Switch(checked = ambientOn, onCheckedChange = PassengerAmbientSetter(viewModel))
            }
            PercentSlider(R.string.passenger_brightness_label, brightness, PassengerBrightnessSetter(viewModel))
            if (!screenWallpapers.passenger) {
                Text(stringResource(R.string.wallpaper_passenger_note), style = MaterialTheme.typography.bodySmall, color = palette.ink3)
            }
        }
        if (clusterSelected) {
            val opacity by viewModel.clusterOpacity.collectAsStateWithLifecycle()
            val vignette by viewModel.clusterVignette.collectAsStateWithLifecycle()
            Text(stringResource(R.string.cluster_wallpaper_title), style = MaterialTheme.typography.bodyLarge)
            Text(stringResource(R.string.cluster_wallpaper_body), style = MaterialTheme.typography.bodySmall, color = palette.ink3)
            PercentSlider(R.string.cluster_opacity_label, opacity, ClusterOpacitySetter(viewModel))
            PercentSlider(R.string.cluster_vignette_label, vignette, ClusterVignetteSetter(viewModel))
        }
    }
}

/** A 0–100 % slider that stores its value once the finger lifts. */
@Composable
private fun PercentSlider(labelRes: Int, percent: Int, onChange: (Int) -> Unit) {
    var dragging by remember(percent) { mutableFloatStateOf(percent.toFloat()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(labelRes, dragging.toInt()), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(180.dp))
        Slider(
            value = dragging,
            onValueChange = { dragging = it },
            onValueChangeFinished = { onChange(dragging.toInt()) },
            valueRange = 0f..100f,
            modifier = Modifier.weight(1f),
        )
    }
}

// --- Library ----------------------------------------------------------------------------------

@Composable
private fun LibraryGrid(
    viewModel: WallpaperViewModel,
    libraryState: State<WallpaperLibraryState>,
    saved: List<SavedWallpaper>,
    configs: Map<String, WallpaperConfig>,
) {
    val library = libraryState.value
    var filter by rememberSaveable { mutableStateOf(LibraryFilter.ALL) }
    val gridState = rememberLazyGridState()
    val palette = LocalGlassPalette.current
    val items = when (filter) {
        LibraryFilter.ALL -> library.wallpapers
        LibraryFilter.IMAGES -> library.wallpapers.filter { it.kind == WallpaperKind.IMAGE }
        LibraryFilter.VIDEOS -> library.wallpapers.filter { it.kind == WallpaperKind.VIDEO }
        LibraryFilter.SAVED -> emptyList()
    }
    val savedIds = saved.mapTo(HashSet()) { it.id }
    val cell = remember(items, savedIds, libraryState) { WallpaperGridItem(items, savedIds, viewModel, libraryState) }
    val savedCell = remember(saved, configs) { SavedGridItem(saved, configs, SavedApplier(viewModel), SavedDeleter(viewModel)) }

    // The next page is asked for once the end of the grid comes into sight. A grid laid out
    // with nothing in it shows its end.
    val endInSight = remember(gridState) {
        derivedStateOf {
            val info = gridState.layoutInfo
            val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
            info.viewportSize.height > 0 && last >= info.totalItemsCount - LOAD_MORE_AHEAD
        }
    }
    LaunchedEffect(gridState, filter) {
        if (filter == LibraryFilter.SAVED) return@LaunchedEffect
        // The last item laid out changes once a page has landed, so a grid whose end is still in
        // sight asks again. A failed page's row counts as the loading row it replaced, so a
        // failure is not asked for again at once.
        snapshotFlow {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.key
                ?.let { if (it == "error") "loading-more" else it }
            Triple(endInSight.value, libraryState.value.hasMore, last)
        }.collect {
            loadMoreLibraryWhenInSight(viewModel, endInSight, libraryState)
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LibraryFilter.entries.forEach { option ->
            FilterChip(
                selected = filter == option,
                onClick = { filter = option },
                label = { Text(stringResource(option.labelRes())) },
            )
        }
        library.counts?.let { counts ->
            val shown = when (filter) {
                LibraryFilter.IMAGES -> counts.images
                LibraryFilter.VIDEOS -> counts.videos
                LibraryFilter.SAVED -> saved.size
                LibraryFilter.ALL -> counts.total
            }
            if (shown != null) {
                Text(
                    pluralStringResource(R.plurals.wallpaper_media_count, shown, shown),
                    style = MaterialTheme.typography.labelMedium,
                    color = palette.ink3,
                )
            }
        }
    }

    Box(Modifier.fillMaxSize().padding(top = 10.dp)) {
        when {
            filter == LibraryFilter.SAVED && saved.isEmpty() -> CenteredNote(
                stringResource(R.string.wallpaper_saved_empty_title),
                stringResource(R.string.wallpaper_saved_empty_body),
            )
            filter != LibraryFilter.SAVED && library.loading && library.wallpapers.isEmpty() ->
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            filter != LibraryFilter.SAVED && library.error != null && library.wallpapers.isEmpty() ->
                CenteredNote(stringResource(library.error.messageRes()), null) {
                    TextButton(onClick = viewModel::refreshLibrary) {
                        Text(stringResource(R.string.files_retry), style = MaterialTheme.typography.bodySmall)
                    }
                }
            // While more pages may hold what the filter asks for, the grid stays to fetch them.
            filter != LibraryFilter.SAVED && items.isEmpty() && !library.hasMore ->
                CenteredNote(stringResource(R.string.wallpaper_library_empty_body), null)
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(150.dp),
                state = gridState,
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (filter == LibraryFilter.SAVED) {
                    items(saved.size, key = { saved[it].id }) { index -> with(savedCell) { invoke(index) } }
                } else {
                    items(items.size, key = { items[it].id }) { index -> with(cell) { Item(index) } }
                    if (library.loadingMore) {
                        item(key = "loading-more", span = { GridItemSpan(maxLineSpan) }) {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 3.dp)
                            }
                        }
                    } else if (library.error != null) {
                        item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                            Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                                Text(stringResource(library.error.messageRes()), style = MaterialTheme.typography.bodySmall)
                                TextButton(onClick = viewModel::loadMoreLibrary) {
                                    Text(stringResource(R.string.files_retry), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun LibraryFilter.labelRes(): Int = when (this) {
    LibraryFilter.ALL -> R.string.wallpaper_filter_all
    LibraryFilter.IMAGES -> R.string.wallpaper_filter_images
    LibraryFilter.VIDEOS -> R.string.wallpaper_filter_videos
    LibraryFilter.SAVED -> R.string.wallpaper_filter_saved
}

@Composable
private fun CenteredNote(title: String, body: String?, action: @Composable () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
        body?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = LocalGlassPalette.current.ink3) }
        action()
    }
}

private suspend fun loadMoreLibraryWhenInSight(
    viewModel: WallpaperViewModel,
    endInSight: State<Boolean>,
    libraryState: State<WallpaperLibraryState>,
) {
    // Skipping while loadingMore is set or hasMore is false avoids redundant load requests.
    if (endInSight.value && libraryState.value.hasMore && !libraryState.value.loadingMore) {
        viewModel.loadMoreLibrary()
    }
}

private class SavedGridItem(
    private val items: List<SavedWallpaper>,
    private val configs: Map<*, WallpaperConfig>,
    private val onPick: (SavedWallpaper) -> Unit,
    private val onDelete: (SavedWallpaper) -> Unit,
) {
    /**
     * Runs inside the grid item's scope. With empty configs no tile is active. Both callbacks
     * capture this item, not the index.
     */
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val saved = items[index]
        // A saved wallpaper is active when any display's config uses it.
        val isActive = configs.values.any { it.uses(saved) }
        SavedTile(
            saved = saved,
            isActive = isActive,
            onClick = { onPick(saved) },
            onDelete = { onDelete(saved) },
        )
    }
}

// --- Tiles ------------------------------------------------------------------------------------

/**
 * One library wallpaper: its still ([still], a local file, else the item's preview url), name,
 * a saved badge, and the download progress while [busy].
 */
@Composable
fun WallpaperTile(
    item: LibraryWallpaper,
    still: String?,
    saved: Boolean,
    busy: Boolean,
    progress: Float,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val picture = still?.let { Uri.fromFile(java.io.File(it)).toString() } ?: item.previewUrl
    TileFrame(
        picture = picture,
        isVideo = item.kind == WallpaperKind.VIDEO,
        title = item.name,
        onClick = onClick,
        enabled = enabled,
        badge = if (saved) stringResource(R.string.wallpaper_saved_badge) else null,
    ) {
        if (busy) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter),
            )
        }
    }
}

/** One saved wallpaper, marked when a screen uses it, with a delete badge. */
@Composable
fun SavedTile(saved: SavedWallpaper, isActive: Boolean, onClick: () -> Unit, onDelete: () -> Unit) {
    val picture = (saved.still ?: saved.file.takeIf { saved.kind == WallpaperKind.IMAGE })
        ?.let { Uri.fromFile(it).toString() }
    TileFrame(
        picture = picture,
        isVideo = saved.kind == WallpaperKind.VIDEO,
        title = saved.name,
        onClick = onClick,
        enabled = true,
        badge = if (isActive) stringResource(R.string.wallpaper_saved_in_use) else null,
    ) {
        Icon(
            Icons.Default.Delete,
            contentDescription = stringResource(R.string.wallpaper_saved_delete),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .clip(RoundedCornerShape(7.dp))
                .clickable(onClick = onDelete)
                .background(Color.Black.copy(alpha = 0.45f))
                .padding(4.dp)
                .size(16.dp),
            tint = Color.White,
        )
    }
}

@Composable
private fun TileFrame(
    picture: String?,
    isVideo: Boolean,
    title: String,
    onClick: () -> Unit,
    enabled: Boolean,
    badge: String?,
    overlay: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit,
) {
    val palette = LocalGlassPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(palette.inset),
            contentAlignment = Alignment.Center,
        ) {
            if (picture != null) {
                Image(
                    rememberAsyncImagePainter(picture),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(if (isVideo) Icons.Default.Movie else Icons.Default.Image, contentDescription = null, tint = palette.ink3)
            }
            if (badge != null) {
                Row(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(6.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(12.dp))
                    Text(badge, color = Color.White, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 4.dp))
                }
            }
            overlay()
        }
        Text(
            title,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp).height(18.dp),
        )
    }
}
