/*
 * Shows a long-press menu for one app as a focusable popup: it dims the screen, redraws the app's
 * tile where it already sits, and places a menu card next to it. AppQuickMenu first records the
 * popup's screen position, then turns the reveal on. One animated value, scrim, drives the dim,
 * the card's scale and the card's fade. Each menu action runs its callback and then starts the
 * exit animation, and onDismiss is called only after that animation reaches zero. placeMenu and
 * pivot are plain geometry: they choose the card's offset and the point it grows from, using the
 * tile rectangle and the available space.
 */
package com.welriro.wolfos.ui.home.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DriveFileMove
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.core.model.WindowMode
import com.welriro.wolfos.ui.components.GlassSurface
import com.welriro.wolfos.ui.components.SectionCaption
import com.welriro.wolfos.ui.components.SegmentedGroup
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode
import com.welriro.wolfos.ui.util.icon
import com.welriro.wolfos.ui.util.label
import kotlin.math.roundToInt

private val MENU_WIDTH = 280.dp
private val MENU_GAP = 10.dp
private val EDGE_MARGIN = 16.dp

/**
 * The card's scale when scrim is 0. It grows linearly to full size as scrim reaches 1.
 */
private const val MENU_START_SCALE = 0.8f
/**
 * The darkest scrim alpha, reached when the animation is at 1.
 */
private const val SCRIM_ALPHA = 0.45f
/**
 * The duration of the tween used only for closing. Opening uses a spring.
 */
private const val EXIT_MILLIS = 140
/**
 * The alpha of the onSurface band that SectionBreak draws between groups of rows.
 */
private const val LIFT = 0.06f

@Composable
fun AppQuickMenu(
    app: CarApp,
    anchor: Rect,
    displays: List<CarDisplay>,
    windowMode: WindowMode,
    onSelectWindowMode: (WindowMode) -> Unit,
    onOpen: () -> Unit,
    onOpenOn: (CarDisplay) -> Unit,
    onExportApk: () -> Unit,
    onOpenSettings: () -> Unit,
    onMoveToScreen: () -> Unit,
    onClearData: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The finished listener is created once by animateFloatAsState, so it reads the newest
    // onDismiss through this state rather than keeping the first lambda.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    // Stays null until the first layout pass reports the popup's screen position. Until then the
    // anchor is shifted by zero.
    var origin by remember { mutableStateOf<Offset?>(null) }
    // The target of the scrim animation. Setting it to false is the only way the menu closes.
    var visible by remember { mutableStateOf(false) }
    // Reveal once the popup's screen origin is known.
    LaunchedEffect(origin != null) { if (origin != null) visible = true }
    // This only starts the exit. onDismiss runs later, from the animation's finished listener.
    val dismiss = { visible = false }
    // Wraps every menu action so that it runs the caller's callback first and then starts the
    // closing animation.
    val act: (() -> Unit) -> Unit = { action ->
        action()
        dismiss()
    }
    // Animates from 0 to 1 while visible and back to 0 on dismiss. On the way back, reaching 0
    // calls onDismiss, so the caller removes the menu only after the fade ends.
    val scrim by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = if (visible) {
            // Its damping ratio is below 1, so the value can overshoot past 1. Every reader clamps
            // it with coerceIn.
            spring(dampingRatio = 0.72f, stiffness = 400f)
        } else {
            tween(EXIT_MILLIS)
        },
        label = "appQuickMenu",
        finishedListener = { if (it == 0f) currentOnDismiss() },
    )

    // Outside taps and back presses both go through dismiss, so they get the same exit animation
    // as a menu action.
    Popup(
        popupPositionProvider = WindowOrigin,
        onDismissRequest = dismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Measures exactly two children in order: index 0 is the lifted tile and index 1 is the
        // menu card. The content block must keep that order.
        Layout(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { origin = it.positionOnScreen() }
                .drawBehind {
                    // The dim follows the same clamped progress as the card, so both fade
                    // together.
                    drawRect(color = Color.Black.copy(alpha = SCRIM_ALPHA * scrim.coerceIn(0f, 1f)))
                }
                .pointerInput(Unit) { detectTapGestures(onTap = { dismiss() }) },
            measurePolicy = { measurables, constraints ->
                // The anchor is in screen coordinates; shift it into the popup's space.
                val tile = anchor.translate(-(origin ?: Offset.Zero))
                val space = IntSize(constraints.maxWidth, constraints.maxHeight)
                val tilePlaceable = measurables[0].measure(
                    Constraints.fixed(
                        tile.width.roundToInt().coerceAtLeast(0),
                        tile.height.roundToInt().coerceAtLeast(0),
                    ),
                )
                val menuPlaceable = measurables[1].measure(
                    Constraints(maxWidth = MENU_WIDTH.roundToPx(), maxHeight = constraints.maxHeight),
                )
                val placement = placeMenu(
                    tile,
                    IntSize(menuPlaceable.width, menuPlaceable.height),
                    space,
                    EDGE_MARGIN.roundToPx(),
                    MENU_GAP.roundToPx(),
                    layoutDirection,
                )
                layout(space.width, space.height) {
                    // Putting the tile at the translated anchor lines it up over the tile
                    // underneath, so it looks lifted in place.
                    tilePlaceable.place(tile.left.roundToInt(), tile.top.roundToInt())
                    // The graphics layer changes only how the card is drawn, not its measured
                    // size. placeMenu therefore works with the full-size card.
                    menuPlaceable.placeWithLayer(placement.position) {
                        val progress = scrim.coerceIn(0f, 1f)
                        // Example: at progress 0.5 the scale is 0.8 + 0.2 × 0.5 = 0.9.
                        val scale = MENU_START_SCALE + (1f - MENU_START_SCALE) * progress
                        scaleX = scale
                        scaleY = scale
                        alpha = progress
                        transformOrigin = placement.origin
                    }
                }
            },
            content = {
                // Tapping the lifted tile opens the app.
                Box(
                    modifier = Modifier
                        .clip(AppTileShape)
                        .background(LocalGlassPalette.current.bg),
                    contentAlignment = Alignment.TopStart,
                    propagateMinConstraints = true,
                ) {
                    // The tile is drawn as selected, and tapping it opens the app and closes the
                    // menu through act.
                    AppTile(
                        app = app,
                        selected = true,
                        onClick = { act(onOpen) },
                    )
                }
                MenuCard(
                    displays = displays,
                    windowMode = windowMode,
                    onSelectWindowMode = onSelectWindowMode,
                    onOpenOn = { display -> act { onOpenOn(display) } },
                    onExportApk = { act(onExportApk) },
                    onOpenSettings = { act(onOpenSettings) },
                    onMoveToScreen = { act(onMoveToScreen) },
                    onClearData = { act(onClearData) },
                    onDelete = { act(onDelete) },
                )
            },
        )
    }
}

/**
 * Lays out the menu contents. A caption comes first, then one row per display, so an empty list
 * shows no rows. Professional mode adds a window-mode picker and the app actions. Every callback
 * passed in is already wrapped by the caller, so it closes the menu after it runs.
 */
@Composable
private fun MenuCard(
    displays: List<CarDisplay>,
    windowMode: WindowMode,
    onSelectWindowMode: (WindowMode) -> Unit,
    onOpenOn: (CarDisplay) -> Unit,
    onExportApk: () -> Unit,
    onOpenSettings: () -> Unit,
    onMoveToScreen: () -> Unit,
    onClearData: () -> Unit,
    onDelete: () -> Unit,
) {
    val palette = LocalGlassPalette.current
    // Only UiMode.PROFESSIONAL shows the window-mode selector and the five app actions.
    val professional = LocalUiMode.current == UiMode.PROFESSIONAL
    // Holds a label for every WindowMode entry, so the getValue lookup in labelOf always finds a
    // key.
    val modeLabels = WindowMode.entries.associateWith { it.label() }
    GlassSurface(
        modifier = Modifier.pointerInput(Unit) {
            // Swallow taps so a press inside the menu does not reach the scrim.
            detectTapGestures { }
        },
        color = palette.modal.copy(alpha = 0.97f),
    ) {
        // Scroll for a long display list on a cramped screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SectionCaption(
                text = stringResource(R.string.app_menu_open_on),
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 6.dp),
            )
            if (professional) {
                SegmentedGroup(
                    options = WindowMode.entries.toList(),
                    selected = windowMode,
                    onSelect = onSelectWindowMode,
                    labelOf = { modeLabels.getValue(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }
            // Each row opens the app on that display through onOpenOn.
            for (display in displays) {
                MenuRow(
                    label = display.label(),
                    icon = display.icon,
                    onClick = { onOpenOn(display) },
                )
            }
            if (professional) {
                SectionBreak()
                MenuRow(
                    label = stringResource(R.string.action_export_apk),
                    icon = Icons.Outlined.Download,
                    onClick = onExportApk,
                )
                MenuRow(
                    label = stringResource(R.string.action_app_settings),
                    icon = Icons.Outlined.Settings,
                    onClick = onOpenSettings,
                )
                MenuRow(
                    label = stringResource(R.string.action_move_to_screen),
                    icon = Icons.AutoMirrored.Outlined.DriveFileMove,
                    onClick = onMoveToScreen,
                )
                MenuRow(
                    label = stringResource(R.string.action_clear_data),
                    icon = Icons.Outlined.CleaningServices,
                    onClick = onClearData,
                )
                // Marked as danger, this is the only row tinted with the theme's error colour.
                MenuRow(
                    label = stringResource(R.string.action_delete),
                    icon = Icons.Outlined.Delete,
                    onClick = onDelete,
                    danger = true,
                )
            }
        }
    }
}

/**
 * One full-width tappable row with its label and an icon after it. Its minimum height is 46dp.
 */
@Composable
private fun MenuRow(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    // The label and the icon share this tint.
    val tint = if (danger) {
        MaterialTheme.colorScheme.error
    } else {
        MaterialTheme.colorScheme.onSurface
    }
    // `heightIn` lets a row grow for two-line text.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 46.dp)
        .clickable(onClick = onClick)
        .padding(horizontal = 16.dp)
    // Icon trails the text.
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the label all the width left over, which pushes the icon to the row's
        // end edge. Text that is too long ends with an ellipsis.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = tint,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier
                .padding(start = 12.dp)
                .size(20.dp),
        )
    }
}

/**
 * Draws a 6dp band with 4dp of clear space above and below. The padding comes before the height,
 * so the background fills only the band.
 */
@Composable
private fun SectionBreak() {
    val rule = Modifier
        .fillMaxWidth()
        .padding(vertical = 4.dp)
        .height(6.dp)
        .background(MaterialTheme.colorScheme.onSurface.copy(alpha = LIFT))
    Box(modifier = rule)
}

// Places the menu below or above the tile when it fits there, otherwise beside it,
// and returns the offset with the transform origin the menu grows from.
private fun placeMenu(
    tile: Rect,
    menu: IntSize,
    space: IntSize,
    margin: Int,
    gap: Int,
    direction: LayoutDirection,
): MenuPlacement {
    // The usable area is the space minus margin on the right and bottom edges. The left and top
    // edges use margin directly.
    val right = space.width - margin
    // The coerceAtLeast keeps maxX at or above margin even when the card is wider than the space.
    // Without it, coerceIn would throw because its range would be empty.
    val maxX = (right - menu.width).coerceAtLeast(margin)
    val bottom = space.height - margin
    val maxY = (bottom - menu.height).coerceAtLeast(margin)
    // The card's top edge if it sits below the tile, with a gap between them.
    val below = tile.bottom + gap
    // The card's top edge if it sits above the tile, so that its bottom is gap away from the tile.
    val above = tile.top - gap - menu.height
    val fitsBelow = below + menu.height <= bottom
    val fitsAbove = above >= margin
    // Example with space 1000×800, margin 16, gap 10, a 280×300 card and a tile from (100,600) to
    // (200,700). Below gives 710+300 > 784, so it fails. Above gives 290 ≥ 16, so it fits. In LTR,
    // x is 100 and y is 290, and the pivot is 1 at the bottom.
    return if (!fitsBelow && !fitsAbove) {
        // The room on each side of the tile, each after taking off the gap and the margin.
        val endRoom = right - (tile.right + gap)
        val startRoom = tile.left - gap - margin
        val ltr = direction == LayoutDirection.Ltr
        val preferred = if (ltr) endRoom else startRoom
        val other = if (ltr) startRoom else endRoom
        // The reading-direction side wins if the card fits there or if that side has at least as
        // much room as the other.
        val roomy = preferred >= menu.width || preferred >= other
        // In LTR a roomy end side means the card goes right. In RTL the preferred side is the
        // start room, so a roomy preferred side means the card goes left.
        val toRight = roomy == ltr
        val x = (if (toRight) tile.right + gap else tile.left - gap - menu.width)
            .roundToInt()
            .coerceIn(margin, maxX)
        // The card's top lines up with the tile's top, clamped so it stays inside the margins.
        val y = tile.top.roundToInt().coerceIn(margin, maxY)
        // The card grows from the edge next to the tile. Its vertical pivot is where the tile's
        // centre falls on the card.
        MenuPlacement(
            IntOffset(x, y),
            TransformOrigin(if (toRight) 0f else 1f, pivot(tile.center.y, y, menu.height)),
        )
    } else {
        // The card lines up with the tile's start edge: the left in LTR, or the right edge in RTL.
        // x is clamped inside the margins, but y is not clamped because the chosen side already
        // fits.
        val x = (if (direction == LayoutDirection.Ltr) tile.left else tile.right - menu.width)
            .roundToInt()
            .coerceIn(margin, maxX)
        // Below is tried before above. In the earlier example below fails, so y is 290.
        val y = (if (fitsBelow) below else above).roundToInt()
        MenuPlacement(
            IntOffset(x, y),
            TransformOrigin(pivot(tile.center.x, x, menu.width), if (fitsBelow) 0f else 1f),
        )
    }
}

/**
 * Gives the fraction along the card, between 0 and 1, at which center falls. Example: center 150,
 * start 100 and size 280 give 0.178.
 */
private fun pivot(center: Float, start: Int, size: Int): Float {
    // A card with no size would mean dividing by zero, so it grows from its middle instead.
    if (size <= 0) return 0.5f
    return ((center - start) / size).coerceIn(0f, 1f)
}
