package com.welriro.wolfos.ui.split

import android.app.Activity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.Axis
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.PaneArrangement
import com.welriro.wolfos.core.model.PaneDivider
import com.welriro.wolfos.core.model.PaneNeighbours
import com.welriro.wolfos.ui.components.injectedTouches
import com.welriro.wolfos.ui.home.components.AppIcon
import kotlinx.coroutines.delay

/** How long the chrome stays up after the last touch on it. */
private const val CHROME_HIDE_MS = 4_000L

/**
 * The split screen: a full-screen grid of panes, each a SurfaceView its app's virtual display
 * draws into, with auto-hiding chrome (back, layout, add, exit), a menu per pane, an app picker,
 * seams to drag and buttons to swap neighbours.
 *
 * Back and the edge swipe leave the panes running and only close this view; Exit takes the split
 * down.
 */
@Composable
fun SplitScreen(
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SplitViewModel = viewModel(factory = SplitViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The pane the app picker is choosing for, or null when it is closed.
    var pickingFor by remember { mutableStateOf<Int?>(null) }

    // The session comes back when the split is shown.
    LaunchedEffect(viewModel) { viewModel.enter() }
    LifecycleStartEffect(viewModel) {
        viewModel.onLauncherStarted()
        onStopOrDispose { viewModel.onLauncherStopped() }
    }
    // The keyboard goes to the panes' apps, not to this window, while the split shows.
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(window) {
        window?.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        ClearWindowFlagOnDispose(window)
    }

    val back: () -> Unit = {
        when {
            pickingFor != null -> pickingFor = null
            state.menuFor != null -> viewModel.openMenu(null)
            else -> onClose()
        }
    }
    BackHandler(onBack = back)

    // The chrome hides itself a while after the last touch, unless a menu is open or a seam is held.
    LaunchedEffect(state.chromeVisible, state.chromeNonce, state.menuFor, state.dragging, pickingFor) {
        if (state.chromeVisible && state.menuFor == null && !state.dragging && pickingFor == null) {
            delay(CHROME_HIDE_MS)
            viewModel.showChrome(false)
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color.Black) {
        Box(Modifier.fillMaxSize()) {
            PaneCanvas(state, viewModel, onPick = { pickingFor = it })
            BackEdge(onBack = back, modifier = Modifier.align(Alignment.CenterStart))
            AnimatedVisibility(
                visible = state.chromeVisible,
                modifier = Modifier.align(Alignment.TopCenter),
            ) {
                ChromeBar(state, viewModel, onBack = back, onExit = {
                    viewModel.exit()
                    onClose()
                })
            }
            AnimatedVisibility(
                visible = !state.chromeVisible,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .clickable { viewModel.showChrome(true) },
                content = ComposableSingletonsSplitScreenKt.showControlsTab,
            )
        }
    }

    pickingFor?.let { paneId ->
        AppPicker(
            apps = state.apps,
            query = state.query,
            onQueryChange = viewModel::onQueryChange,
            onPick = { app ->
                viewModel.open(paneId, app)
                pickingFor = null
            },
            onDismiss = { pickingFor = null },
        )
    }
}

@Composable
private fun ChromeBar(state: SplitUiState, viewModel: SplitViewModel, onBack: () -> Unit, onExit: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f))
            // Any touch on the bar puts off its hiding.
            .pointerInput(viewModel) { awaitPointerEventScope { awaitTouches(viewModel::keepChromeAwake) } }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = ComposableSingletonsSplitScreenKt.backIcon)
        Row(
            modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            PaneArrangement.entries.forEach { arrangement ->
                FilterChip(
                    selected = state.arrangement == arrangement && state.panes.size == arrangement.panes,
                    onClick = { viewModel.show(arrangement) },
                    label = { Text(arrangement.label()) },
                )
            }
        }
        IconButton(
            onClick = viewModel::addPane,
            enabled = state.panes.size < SplitViewModel.MAX_PANES,
            content = ComposableSingletonsSplitScreenKt.addPaneIcon,
        )
        IconButton(onClick = onExit, content = ComposableSingletonsSplitScreenKt.exitIcon)
    }
}

@Composable
private fun PaneArrangement.label(): String = stringResource(
    when (this) {
        PaneArrangement.SINGLE -> R.string.split_layout_single
        PaneArrangement.TWO_COLUMNS -> R.string.split_layout_two_columns
        PaneArrangement.TWO_ROWS -> R.string.split_layout_two_rows
        PaneArrangement.THREE_COLUMNS -> R.string.split_layout_three_columns
        PaneArrangement.MAIN_PLUS_TWO -> R.string.split_layout_main_plus_two
        PaneArrangement.QUAD -> R.string.split_layout_quad
    },
)

/** The panes at their grid places, the seams between them and the swap buttons. */
@Composable
private fun PaneCanvas(state: SplitUiState, viewModel: SplitViewModel, onPick: (Int) -> Unit) {
    val density = LocalDensity.current
    val screenDpi = LocalContext.current.resources.displayMetrics.densityDpi
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val dividerPx = with(density) { 6.dp.roundToPx() }
        val minPanePx = with(density) { 160.dp.roundToPx() }
        val rects = state.grid.rects(width, height, dividerPx)
        rects.forEachIndexed { index, paneRect ->
            val slot = state.panes.firstOrNull { it.paneId == paneRect.paneId } ?: return@forEachIndexed
            val rect = paneRect.rect
            key(slot.paneId) {
                Pane(
                    slot = slot,
                    number = index + 1,
                    state = state,
                    viewModel = viewModel,
                    screenDpi = screenDpi,
                    onPick = { onPick(slot.paneId) },
                    modifier = Modifier
                        .offset { IntOffset(rect.left, rect.top) }
                        .size(
                            with(density) { (rect.right - rect.left).toDp() },
                            with(density) { (rect.bottom - rect.top).toDp() },
                        ),
                )
            }
        }
        state.grid.dividers(width, height, dividerPx, minPanePx).forEach { divider ->
            key(divider.axis, divider.track) {
                Seam(divider, width, height, dividerPx, viewModel)
            }
        }
        if (state.chromeVisible && !state.dragging) {
            val pairs = state.grid.neighbours(width, height, dividerPx)
            Layout(
                content = {
                    pairs.forEach { pair ->
                        IconButton(
                            onClick = { viewModel.swap(pair.firstPaneId, pair.secondPaneId) },
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.85f)),
                        ) {
                            Icon(
                                if (pair.axis == Axis.VERTICAL) Icons.Filled.SwapHoriz else Icons.Filled.SwapVert,
                                contentDescription = stringResource(R.string.split_swap_panes),
                            )
                        }
                    }
                },
                measurePolicy = SwapButtonsMeasurePolicy(pairs),
            )
        }
    }
}

@Composable
private fun Pane(
    slot: PaneSlot,
    number: Int,
    state: SplitUiState,
    viewModel: SplitViewModel,
    screenDpi: Int,
    onPick: () -> Unit,
    modifier: Modifier,
) {
    val paneId = slot.paneId
    val app = slot.app
    Box(modifier = modifier.background(Color.Black)) {
        // The pane's display is made on its first surface, whether or not it has an app yet.
        AndroidView(
            factory = { context ->
                SurfaceView(context).apply {
                    holder.addCallback(
                        PaneSurfaceCallback(
                            onSurfaceChanged = { surface, w, h -> viewModel.onSurfaceChanged(paneId, surface, w, h, screenDpi) },
                            onSurfaceDestroyed = { surface -> viewModel.onSurfaceDestroyed(paneId, surface) },
                        ),
                    )
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .injectedTouches(
                    slot.source.width.coerceAtLeast(1),
                    slot.source.height.coerceAtLeast(1),
                    false,
                ) { action, ids, xs, ys, downTime, eventTime ->
                    viewModel.onTouch(paneId, action, ids, xs, ys, downTime, eventTime)
                },
        )
        if (!slot.live) {
            PaneMessage(slot, onPick, Modifier.align(Alignment.Center))
        }
        if (state.chromeVisible) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .fillMaxWidth()
                    .padding(top = 56.dp, start = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = app?.let { stringResource(R.string.split_pane_title_app, number, it.label) }
                        ?: stringResource(R.string.split_pane_title, number),
                    modifier = Modifier
                        .weight(1f)
                        .clip(MaterialTheme.shapes.small)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.7f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelLarge,
                )
                Box {
                    IconButton(onClick = { viewModel.openMenu(paneId) }) {
                        Icon(
                            Icons.Filled.MoreVert,
                            contentDescription = app?.let { stringResource(R.string.split_pane_menu_app, it.label) }
                                ?: stringResource(R.string.split_pane_menu),
                            tint = Color.White,
                        )
                    }
                    PaneMenu(
                        expanded = state.menuFor == paneId,
                        slot = slot,
                        canClose = state.panes.size > 1,
                        viewModel = viewModel,
                        onPick = onPick,
                    )
                }
            }
        }
    }
}

/** What a pane shows while its app isn't live there. */
@Composable
private fun PaneMessage(slot: PaneSlot, onPick: () -> Unit, modifier: Modifier) {
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when (slot.status) {
            PaneStatus.STARTING -> CircularProgressIndicator()
            PaneStatus.UNAVAILABLE -> PaneText(stringResource(R.string.split_unavailable))
            PaneStatus.REFUSED -> PaneText(stringResource(R.string.split_pane_refused, slot.app?.label.orEmpty()))
            PaneStatus.EMPTY, PaneStatus.LIVE -> PaneText(stringResource(R.string.split_pane_empty))
        }
        if (slot.status != PaneStatus.STARTING && slot.status != PaneStatus.UNAVAILABLE) {
            TextButton(onClick = onPick) { Text(stringResource(R.string.split_open_app)) }
        }
    }
}

@Composable
private fun PaneText(text: String) {
    Text(text, color = Color.White.copy(alpha = 0.8f), textAlign = TextAlign.Center)
}

@Composable
private fun PaneMenu(
    expanded: Boolean,
    slot: PaneSlot,
    canClose: Boolean,
    viewModel: SplitViewModel,
    onPick: () -> Unit,
) {
    val paneId = slot.paneId
    DropdownMenu(expanded = expanded, onDismissRequest = { viewModel.openMenu(null) }) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.split_open_app)) },
            onClick = {
                viewModel.openMenu(null)
                onPick()
            },
        )
        DropdownMenuItem(text = { Text(stringResource(R.string.split_maximize)) }, onClick = { viewModel.maximize(paneId) })
        if (slot.app != null) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.split_pop_out)) },
                onClick = {
                    viewModel.openMenu(null)
                    viewModel.popOut(paneId)
                },
            )
        }
        if (canClose) {
            DropdownMenuItem(text = { Text(stringResource(R.string.split_close_pane)) }, onClick = { viewModel.closePane(paneId) })
        }
    }
}

/** A seam between panes: dragged, the panes on either side give up or take space. */
@Composable
private fun Seam(divider: PaneDivider, width: Int, height: Int, dividerPx: Int, viewModel: SplitViewModel) {
    val density = LocalDensity.current
    val current by rememberUpdatedState(divider)
    val grabPx = dividerPx * 4
    val vertical = divider.axis == Axis.VERTICAL
    val along = divider.crossEnd - divider.crossStart
    Box(
        modifier = Modifier
            .offset {
                if (vertical) IntOffset(divider.positionPx - (grabPx - dividerPx) / 2, divider.crossStart)
                else IntOffset(divider.crossStart, divider.positionPx - (grabPx - dividerPx) / 2)
            }
            .size(
                with(density) { (if (vertical) grabPx else along).toDp() },
                with(density) { (if (vertical) along else grabPx).toDp() },
            )
            .pointerInput(divider.axis, divider.track, width, height) {
                var at = 0f
                detectDragGestures(
                    onDragStart = {
                        at = current.positionPx.toFloat()
                        viewModel.onSeamGrabbed()
                    },
                    onDragEnd = viewModel::onSeamReleased,
                    onDragCancel = viewModel::onSeamReleased,
                    onDrag = { change, amount ->
                        change.consume()
                        at += if (vertical) amount.x else amount.y
                        viewModel.onSeamMoved(current, at.toInt(), width, height, dividerPx)
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(
                    with(density) { (if (vertical) dividerPx else along).toDp() },
                    with(density) { (if (vertical) along else dividerPx).toDp() },
                )
                .background(Color.White.copy(alpha = 0.25f)),
        )
    }
}

/** A swipe in from the left edge goes back; a circle grows with the pull. */
@Composable
private fun BackEdge(onBack: () -> Unit, modifier: Modifier) {
    val density = LocalDensity.current
    val needed = with(density) { 72.dp.toPx() }
    val pulled = remember { mutableFloatStateOf(0f) }
    val fingerY = remember { mutableFloatStateOf(0f) }
    val currentOnBack by rememberUpdatedState(onBack)
    Box(
        modifier = modifier
            .width(20.dp)
            .fillMaxHeight()
            .pointerInput(needed, BackEdgeDragHandler(pulled, fingerY, needed, { currentOnBack() }, inward = 1f)),
    ) {
        val progress = (pulled.floatValue / needed).coerceIn(0f, 1f)
        if (progress > 0f) {
            Box(
                Modifier
                    .offset { IntOffset(0, fingerY.floatValue.toInt() - 20.dp.roundToPx()) }
                    .size(40.dp)
                    .scale(progress)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surface),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        }
    }
}

@Composable
private fun AppPicker(
    apps: List<CarApp>,
    query: String,
    onQueryChange: (String) -> Unit,
    onPick: (CarApp) -> Unit,
    onDismiss: () -> Unit,
) {
    val q = query.trim()
    val shown = apps.filter { q.isEmpty() || it.label.contains(q, ignoreCase = true) || it.packageName.contains(q, ignoreCase = true) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.split_pick_app)) },
        text = {
            Column {
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    singleLine = true,
                    placeholder = { Text(stringResource(R.string.search_apps)) },
                    modifier = Modifier.fillMaxWidth(),
                )
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp).padding(top = 8.dp)) {
                    items(shown, key = { it.id }) { app ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onPick(app) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            AppIcon(app, 36.dp, contentDescription = app.label)
                            Text(app.label, modifier = Modifier.padding(start = 12.dp), maxLines = 1)
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsSplitScreenKt.cancelLabel) },
    )
}

private class PaneSurfaceCallback(
    private val onSurfaceChanged: (Surface, Int, Int) -> Unit,
    private val onSurfaceDestroyed: (Surface) -> Unit,
) : SurfaceHolder.Callback {
    /**
     * surfaceChanged always follows creation and carries the size, so nothing is done here.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = Unit

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        onSurfaceChanged(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) = onSurfaceDestroyed(holder.surface)
}

// Clears FLAG_ALT_FOCUSABLE_IM on the host window when the effect is disposed.
private class ClearWindowFlagOnDispose(
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null window nothing is cleared. Other window flags are left untouched.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
    }
}

/**
 * Tracks how far a horizontal drag has pulled. dragAmount is multiplied by inward, so its sign
 * picks the direction that counts. Dragging back never takes pulled below zero.
 */
private class BackEdgeDragHandler(
    private val pulled: MutableFloatState,
    private val fingerY: MutableFloatState,
    private val needed: Float,
    private val onBack: () -> Unit,
    private val inward: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Back fires only when a drag ends at or past needed, never on cancel. pulled is zeroed
        // before onBack runs.
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                pulled.floatValue = 0f
                fingerY.floatValue = offset.y
            },
            onDragEnd = {
                val reached = pulled.floatValue >= needed
                pulled.floatValue = 0f
                if (reached) onBack()
            },
            onDragCancel = { pulled.floatValue = 0f },
            onHorizontalDrag = { change, dragAmount ->
                change.consume()
                pulled.floatValue = maxOf(0f, pulled.floatValue + dragAmount * inward)
                fingerY.floatValue = change.position.y
            },
        )
    }
}

// Fills the incoming constraints and centres each button on its pane pair;
// buttons without a matching pair are not placed.
private class SwapButtonsMeasurePolicy(
    private val pairs: List<PaneNeighbours>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Children get empty Constraints, so each button takes its own size, not the parent's
        // bounds.
        val placeables = measurables.map { it.measure(Constraints()) }
        return layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEachIndexed { index, placeable ->
                val neighbours = pairs.getOrNull(index) ?: return@forEachIndexed
                // Integer division centres the button. A 41px button at centerX 500 gives 41 / 2 =
                // 20, so x = 480.
                placeable.place(
                    neighbours.centerX - placeable.width / 2,
                    neighbours.centerY - placeable.height / 2,
                )
            }
        }
    }
}
