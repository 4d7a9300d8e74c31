/*
 * Renders the file browser UI. FilesScreen collects `uiState` and `iconSize` from FilesViewModel
 * and builds the page from them: a toolbar with quick-root chips, up/refresh buttons and a
 * breadcrumb, and a card holding the listing. When a viewer is open, it is drawn over the page.
 * Every user action goes back to the view model as a `navigateTo`, `up`, `refresh`, `open` or
 * `closeViewer` call, so these composables keep no browsing state of their own. EntryTile is
 * shared by the listing grid and the icon-size preview, and the `icon`, `caption` and
 * `formatBytes` helpers supply each tile's glyph and second line.
 */
package com.welriro.wolfos.ui.files

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.rounded.ArrowUpward
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.data.files.EntryType
import com.welriro.wolfos.data.files.FileEntry
import com.welriro.wolfos.data.files.FileKind
import com.welriro.wolfos.data.files.kind
import com.welriro.wolfos.data.files.FilesRepository
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.theme.LocalGlassPalette

/** A quick-access location, shown as a chip in the toolbar. */
private data class QuickRoot(val labelRes: Int, val icon: ImageVector, val path: String)

/**
 * A chip counts as selected only when `state.path` equals its `path` exactly, as strings. A path
 * that differs only by a trailing slash, or any subfolder of a root, leaves every chip unselected.
 */
private val QUICK_ROOTS = listOf(
    QuickRoot(R.string.files_root_storage, Icons.Filled.Storage, "/sdcard"),
    QuickRoot(R.string.files_root_device, Icons.Filled.Home, "/"),
    QuickRoot(R.string.files_root_temp, Icons.Filled.Folder, "/data/local/tmp")
)

/** Space between file tiles; the responsive grid fits as many columns as width allows. */
private val TILE_GAP = 6.dp

// --- Sample entries shown by FileIconSizePreview --------------------------------------------

private val PREVIEW_ENTRIES = listOf(
    previewEntry("Music", EntryType.DIRECTORY, size = null),
    previewEntry("Photo.jpg", EntryType.FILE, size = 2_400_000L),
    previewEntry("Trip.mp4", EntryType.FILE, size = 48_000_000L),
    previewEntry("Song.mp3", EntryType.FILE, size = 5_200_000L),
    previewEntry("Notes.txt", EntryType.FILE, size = 3_100L)
)

/**
 * The caller's `contentPadding` is added to fixed page margins rather than replacing them. The
 * default view model comes from `FilesViewModel.Factory`.
 */
@Composable
fun FilesScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: FilesViewModel = viewModel(factory = FilesViewModel.Factory)
) {
    // Both flows are collected with lifecycle awareness, so a change to either the listing state
    // or the icon-size setting recomposes the whole page.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val iconSize by viewModel.iconSize.collectAsStateWithLifecycle()
    val layoutDirection = LocalLayoutDirection.current
    // Start and end are resolved against the current layout direction, so they swap sides in
    // right-to-left layouts. For example, a start inset of 24dp becomes 44dp of page margin.
    val pageInsets = PaddingValues(
        start = contentPadding.calculateStartPadding(layoutDirection) + 20.dp,
        top = contentPadding.calculateTopPadding() + 16.dp,
        end = contentPadding.calculateEndPadding(layoutDirection) + 20.dp,
        bottom = contentPadding.calculateBottomPadding() + 20.dp
    )
    // These side-stack actions repeat the toolbar's Refresh and Up buttons, with Up disabled at
    // the root by the same `atRoot` check. The list is rebuilt on every recomposition.
    val actions = listOf(
        StackAction(Icons.Rounded.Refresh, stringResource(R.string.files_refresh), { viewModel.refresh() }),
        StackAction(
            Icons.Rounded.ArrowUpward,
            stringResource(R.string.files_up),
            { viewModel.up() },
            enabled = !state.atRoot
        )
    )
    // The page fills the screen; an open file's viewer is layered over it.
    ScreenActionStack(actions, modifier) {
        // A Box is used so that the viewer, drawn after the Column, stacks on top of the page.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(pageInsets),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Toolbar(
                    state = state,
                    onRoot = { viewModel.navigateTo(it) },
                    onCrumb = { viewModel.navigateTo(it) },
                    onUp = { viewModel.up() },
                    onRefresh = { viewModel.refresh() }
                )
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // With `weight(1f)`, the single card takes all of the Row's width that is
                    // left.
                    GlassCard(modifier = Modifier.weight(1f).fillMaxSize()) {
                        Listing(
                            state = state,
                            iconSize = iconSize,
                            onOpen = viewModel::open,
                            onRetry = { viewModel.refresh() }
                        )
                    }
                }
            }
            // The viewer exists only while `state.viewer` is non-null and covers the full Box.
            // Closing goes through `closeViewer`, and the page reflects the result through the
            // next state.
            state.viewer?.let { FileViewer(it, onClose = viewModel::closeViewer) }
        }
    }
}

// --- Toolbar ------------------------------------------------------------------------------

@Composable
private fun Toolbar(
    state: FilesUiState,
    onRoot: (String) -> Unit,
    onCrumb: (String) -> Unit,
    onUp: () -> Unit,
    onRefresh: () -> Unit
) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each chip navigates by absolute path, so tapping it replaces the current location
            // instead of moving relative to it.
            QUICK_ROOTS.forEach { root ->
                FilterChip(
                    selected = state.path == root.path,
                    onClick = { onRoot(root.path) },
                    label = { Text(stringResource(root.labelRes)) },
                    leadingIcon = { Icon(root.icon, contentDescription = null, Modifier.size(18.dp)) }
                )
            }
            // The weighted spacer absorbs the free width, which pushes the up and refresh buttons
            // to the row's end.
            Spacer(Modifier.weight(1f))
            // Up is disabled at the root, so `onUp` is never triggered there from this button.
            IconButton(onClick = onUp, enabled = !state.atRoot) {
                Icon(Icons.Rounded.ArrowUpward, contentDescription = stringResource(R.string.files_up))
            }
            IconButton(onClick = onRefresh) {
                Icon(Icons.Rounded.Refresh, contentDescription = stringResource(R.string.files_refresh))
            }
        }
        // The breadcrumb is given `state.segments` as they are, and each crumb reports its own
        // `segment.path` back through `onCrumb`.
        Breadcrumb(
            segments = state.segments,
            onCrumb = onCrumb,
            modifier = Modifier.padding(top = 6.dp)
        )
    }
}

@Composable
private fun Breadcrumb(
    segments: List<FilesRepository.PathSegment>,
    onCrumb: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Each segment becomes one crumb. The first crumb always shows the localized root label
    // instead of its name, and the last crumb is the current location.
    val palette = LocalGlassPalette.current
    // Trail (root > ... > current) starting at the left; the current path is the last
    // crumb. Scroll horizontally when it overflows narrow screens.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a single segment, index 0 is both the root label and the current crumb, so it is
        // shown bold and is not clickable. An empty list renders nothing.
        segments.forEachIndexed { index, segment ->
            val isCurrent = index == segments.lastIndex
            // Chevrons go only between crumbs, never before the first one.
            if (index > 0) {
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.ink4
                )
            }
            // The leading crumb is the filesystem root — shown as a localized label.
            val label = if (index == 0) stringResource(R.string.files_root_crumb) else segment.name
            // Clicks are disabled on the current crumb, so tapping it does not re-navigate. The
            // clip comes before `clickable`, so the press ripple follows the rounded corners.
            Text(
                text = label,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !isCurrent) { onCrumb(segment.path) }
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal,
                color = if (isCurrent) MaterialTheme.colorScheme.onSurface else palette.accentInk,
                maxLines = 1
            )
        }
    }
}

// --- Listing ------------------------------------------------------------------------------

@Composable
private fun Listing(
    state: FilesUiState,
    iconSize: FileIconSize,
    onOpen: (FileEntry) -> Unit,
    onRetry: () -> Unit
) {
    // Branch order sets priority: loading, then not connected, then error, then empty. For
    // example, when `loading` is true and `error` is also set, only the loading message shows.
    when {
        state.loading -> CenteredMessage { Text(stringResource(R.string.files_loading)) }
        state.notConnected -> CenteredMessage { Text(stringResource(R.string.files_not_connected)) }
        state.error != null -> CenteredMessage {
            // The error string is passed as a format argument into the localized template, and
            // Retry sits below it.
            InfoText(stringResource(R.string.files_error, state.error))
            RetryText(onRetry)
        }
        // This check comes after the error check, so a failed load is never presented as an empty
        // folder.
        state.entries.isEmpty() -> CenteredMessage { Text(stringResource(R.string.files_empty)) }
        else -> LazyVerticalGrid(
            // Width-based fit: as many tiles as fit at the chosen density.
            columns = GridCells.Adaptive(iconSize.tileMinWidthDp.dp),
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(TILE_GAP),
            horizontalArrangement = Arrangement.spacedBy(TILE_GAP)
        ) {
            // Paths serve as item keys, so they must be unique within `entries`, because lazy
            // grids reject duplicate keys. Every tile is passed `selected = false`.
            items(state.entries, key = { it.path }) { entry ->
                EntryTile(
                    entry = entry,
                    iconSize = iconSize.iconDp.dp,
                    selected = false,
                    onClick = { onOpen(entry) }
                )
            }
        }
    }
}

/**
 * One grid tile: a centered file-type icon, the name (truncated), and a size/symlink caption.
 */
@Composable
private fun EntryTile(
    entry: FileEntry,
    iconSize: Dp,
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    val palette = LocalGlassPalette.current
    // Modifier order matters here. The clip comes first, so the selection tint and the ripple
    // follow the 14dp corners. Clicks are attached only when `onClick` is non-null, and padding is
    // applied after `clickable`, so the padded area is tappable too.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) palette.accent.copy(alpha = 0.12f) else Color.Transparent)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // Navigable entries get the accent tint and all others a muted one. This is the only
        // visual cue separating the two.
        Icon(
            imageVector = icon(entry),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = if (entry.isNavigable) palette.accentInk else palette.ink3
        )
        // The name may take two lines before it is ellipsized, so tiles in a row can differ in
        // height.
        Text(
            text = entry.name,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 4.dp)
        )
        // A null caption drops the third line entirely rather than leaving an empty text.
        caption(entry)?.let { caption ->
            Text(
                text = caption,
                style = MaterialTheme.typography.labelSmall,
                color = palette.ink4,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * Live file-tile preview for the icon-size setting. Renders the real [EntryTile] over sample
 * entries in a horizontally scrollable row; the tile width and icon size animate to [size].
 * The tiles are not clickable.
 */
@Composable
fun FileIconSizePreview(size: FileIconSize, modifier: Modifier = Modifier) {
    // Both values animate whenever `size` changes, so the preview slides between settings instead
    // of jumping.
    val iconDp by animateDpAsState(size.iconDp.dp, label = "previewIconSize")
    val cellDp by animateDpAsState(size.tileMinWidthDp.dp, label = "previewTileWidth")
    Row(
        modifier = modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(TILE_GAP)
    ) {
        // A Row has no grid columns, so each tile is given the animated minimum tile width
        // directly as its fixed width.
        PREVIEW_ENTRIES.forEach { entry ->
            EntryTile(
                entry = entry,
                iconSize = iconDp,
                selected = false,
                onClick = null,
                modifier = Modifier.width(cellDp)
            )
        }
    }
}

/**
 * Sample entries get a synthetic path under `/preview/`, and the last two constructor arguments
 * are null.
 */
private fun previewEntry(name: String, type: EntryType, size: Long?) =
    FileEntry(name, "/preview/$name", type, size, null, null)

// --- Helpers ------------------------------------------------------------------------------

/** Filesystem-derived glyph for an entry (folder / symlink / type-by-extension). */
private fun icon(entry: FileEntry): ImageVector = when (entry.type) {
    // Directories, symlinks and other entry types are chosen by entry type alone. Only regular
    // files go on to a `kind()` lookup.
    EntryType.DIRECTORY -> Icons.Filled.Folder
    EntryType.SYMLINK -> Icons.Filled.Link
    EntryType.OTHER -> Icons.AutoMirrored.Filled.InsertDriveFile
    // For regular files, the glyph depends on `entry.kind()`, and unmatched kinds fall back to the
    // generic file icon.
    EntryType.FILE -> when (entry.kind()) {
        FileKind.IMAGE -> Icons.Filled.Image
        FileKind.VIDEO -> Icons.Filled.Movie
        FileKind.AUDIO -> Icons.Filled.AudioFile
        FileKind.TEXT -> Icons.Filled.Description
        FileKind.OTHER -> Icons.AutoMirrored.Filled.InsertDriveFile
    }
}

/** Second-line caption under the grid name: symlink target for navigable entries, byte size otherwise. */
private fun caption(entry: FileEntry): String? = when {
    // For navigable entries, the caption is the symlink target after a marker character, or null
    // when there is no target. Navigable entries never show a size, even when one is set.
    entry.isNavigable -> entry.linkTarget?.let { "\u2192 $it" }
    // A size of 0 still produces a caption ("0 B"); only a null size leaves the line out.
    entry.size != null -> formatBytes(entry.size)
    else -> null
}

/** 1024-base byte formatting, one truncated decimal below 100 (e.g. "1.4 MB", "512 B"). */
fun formatBytes(bytes: Long): String {
    // Anything under 1024, including negative values, is shown as raw bytes. For example, 512
    // becomes "512 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    // The loop divides while the value is at least 1024 and stops at TB, so larger sizes are shown
    // as TB values above 1024.
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Decimals are truncated, not rounded. For example, 2_400_000 becomes 2343.75 KB, then 2.288
    // MB, so 22.88 becomes 22, and the result is "2.2 MB". At 100 or more, only the whole part is
    // kept: 150_000 bytes is 146.48 KB, giving "146 KB".
    return if (value >= 100) "${value.toInt()} ${units[unit]}"
    else "${(value * 10).toInt() / 10.0} ${units[unit]}"
}

// --- Shared pieces ------------------------------------------------------------------------

@Composable
private fun CenteredMessage(content: @Composable () -> Unit) {
    // Content is centered in the full listing area and stacked with 10dp gaps, which is how the
    // error text and Retry are laid out.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            content()
        }
    }
}

@Composable
internal fun InfoText(text: String) {
    // The text uses the secondary `onSurfaceVariant` color and the body style, for muted
    // informational lines.
    Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun RetryText(onRetry: () -> Unit) {
    // The clip is applied before `clickable`, so the ripple keeps the rounded shape, and the
    // padding after it widens the tap target around the label.
    val palette = LocalGlassPalette.current
    Text(
        text = stringResource(R.string.files_retry),
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onRetry)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.SemiBold,
        color = palette.accentInk
    )
}

/** Labeled key/value line. */
@Composable
fun DetailRow(label: String, value: String) {
    // The label always takes a fixed 84dp column, so values in consecutive rows line up. The value
    // takes the remaining width and may wrap onto several lines.
    val palette = LocalGlassPalette.current
    Row(verticalAlignment = Alignment.Top) {
        Text(
            text = label,
            modifier = Modifier.width(84.dp),
            style = MaterialTheme.typography.labelMedium,
            color = palette.ink3
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}
