/*
 * Builds the sound board screen: tiles that play built-in or user-added sounds, a choice of
 * speaker route, a volume slider, and a hold-to-talk pad for the outside speaker. SoundsScreen
 * collects the view model's state once and passes it down to TalkPad and the board. User actions
 * go back to the view model through lambdas and small function classes. SoundsScreen also owns the
 * file pickers and the remove-confirmation dialog, and TalkPad owns the microphone permission
 * request. Press timing on the talk button is handled by TalkPointerHandler, which reads the live
 * talking state at the moment of each press.
 */
package com.welriro.wolfos.ui.sounds

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material.icons.rounded.SurroundSound
import androidx.compose.material.icons.rounded.Weekend
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.core.model.BuiltInSound
import com.welriro.wolfos.data.sound.OutsideState
import com.welriro.wolfos.data.sound.SpeakerRoute
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.dashboard.components.monoFamily
import com.welriro.wolfos.ui.engine.RouteTile
import com.welriro.wolfos.ui.theme.GlassPalette
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.showToast
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Press length that separates a hold from a tap: a press lasting at least this long stops talking
 * on release, while a shorter tap leaves talking on until the next press.
 */
private const val HOLD_TO_TALK_MS = 450L
/**
 * At this width or wider, the talk pad and the board sit side by side in a 1:2 split; below it
 * they stack vertically.
 */
private val TWO_COLUMN_WIDTH = 1000.dp

/**
 * Entry point for the screen: it wires the view model's state, messages and actions into the
 * layout, and shows a confirmation dialog before a custom sound is removed.
 */
@Composable
fun SoundsScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: SoundsViewModel = viewModel(factory = SoundsViewModel.Factory),
) {
    // Collection follows the lifecycle, so state updates stop while the screen is below the
    // started state and resume with the latest value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Holds the custom sound whose remove dialog is open; null means no dialog. It is set through
    // the lambda passed as onLongPress, which the board hands to each custom tile's close button,
    // so that button asks for confirmation instead of removing at once.
    var editing by remember { mutableStateOf<BoardSound.Custom?>(null) }

    // Keyed on the view model, so the collection starts once and restarts only if a different view
    // model is supplied. Each message becomes one toast for as long as the screen stays composed.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect(SoundsMessageToaster(context))
    }

    // Both pickers share this handler, so either path ends in viewModel.add. A cancelled picker
    // passes an empty list.
    val onPicked: (List<Uri>) -> Unit = { uris -> viewModel.add(uris) }
    // The document picker takes an array of MIME types and can return several files at once.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
        onResult = onPicked,
    )
    // Used when nothing handles ACTION_OPEN_DOCUMENT; this contract takes a single MIME type
    // string.
    val legacyPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = onPicked,
    )

    // Checks whether any activity can resolve an openable audio document request, and picks the
    // launcher based on that.
    val onAdd: () -> Unit = {
        // Use the document picker where an app handles it, otherwise the content picker.
        val openDocument = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*")
        if (openDocument.resolveActivity(context.packageManager) != null) {
            picker.launch(arrayOf("audio/*"))
        } else {
            legacyPicker.launch("audio/*")
        }
    }

    val direction = LocalLayoutDirection.current
    // Adds the screen's own margins to the outer scaffold padding. Start and end are resolved for
    // the layout direction, so right-to-left layouts get the extra 16dp on the correct sides. For
    // example, a scaffold padding of 0 at the sides and 80 at the bottom gives the board 16, 4, 16
    // and 96dp.
    val itemPaddings = PaddingValues(
        start = contentPadding.calculateStartPadding(direction) + 16.dp,
        top = contentPadding.calculateTopPadding() + 4.dp,
        end = contentPadding.calculateEndPadding(direction) + 16.dp,
        bottom = contentPadding.calculateBottomPadding() + 16.dp,
    )

    // These floating actions mirror the board: adding is blocked while an add is running, and
    // stop-all is enabled only when at least one sound is playing, which is the same rule the
    // board's Stop button uses.
    ScreenActionStack(
        actions = listOf(
            StackAction(
                icon = Icons.Rounded.AudioFile,
                label = stringResource(R.string.sounds_add),
                onClick = onAdd,
                // Blocked while an add is still in progress.
                enabled = !state.adding,
            ),
            StackAction(
                icon = Icons.Rounded.StopCircle,
                label = stringResource(R.string.sounds_stop_all),
                onClick = viewModel::stopAll,
                enabled = state.playing.isNotEmpty(),
            ),
        ),
    ) {
        // The constraints give maxWidth, which decides between the side-by-side layout and the
        // stacked layout.
        BoxWithConstraints(modifier) {
            // Defined once so both layouts pass the board identical state and callbacks; only the
            // modifier differs between them.
            val board: @Composable (Modifier) -> Unit = { boardModifier ->
                SoundBoard(
                    state = state,
                    contentPadding = itemPaddings,
                    modifier = boardModifier,
                    onAdd = onAdd,
                    onLongPress = { custom -> editing = custom },
                    onPlay = PlaySoundFunction(viewModel),
                    onRoute = SetRouteFunction(viewModel),
                    onVolume = SetVolumeFunction(viewModel),
                    onStopAll = StopAllFunction(viewModel),
                )
            }

            // Wide screens put the talk pad beside the board, narrow ones above it.
            if (maxWidth >= TWO_COLUMN_WIDTH) {
                // With weights 1 and 2, the talk pad takes a third of the width: a 1200dp window
                // gives 400dp to the talk pad and 800dp to the board.
                Row(Modifier.fillMaxSize()) {
                    TalkPad(
                        model = viewModel,
                        state = state,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    board(Modifier.weight(2f).fillMaxHeight())
                }
            } else {
                // When stacked, the talk pad keeps its natural height, and the board's weight
                // gives it all the remaining height to scroll within.
                Column(Modifier.fillMaxSize()) {
                    TalkPad(
                        model = viewModel,
                        state = state,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    board(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
    }

    // Confirm removes the sound and closes the dialog. Cancel and dismissing outside the dialog
    // only close it, leaving the sound in place.
    editing?.let { sound ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.remove(sound)
                        editing = null
                    },
                ) {
                    // The icon has no description because the text beside it already labels the
                    // button.
                    Icon(Icons.Rounded.DeleteOutline, contentDescription = null)
                    Text(stringResource(R.string.sounds_remove))
                }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.sounds_remove_title)) },
            text = { Text(sound.title) },
        )
    }
}

/** The board card: route, sounds, volume and stop. */
@Composable
private fun SoundBoard(
    state: SoundsUiState,
    contentPadding: PaddingValues,
    modifier: Modifier,
    onAdd: () -> Unit,
    onLongPress: (BoardSound.Custom) -> Unit,
    onPlay: (BoardSound) -> Unit,
    onRoute: (SpeakerRoute) -> Unit,
    onVolume: (Int) -> Unit,
    onStopAll: () -> Unit,
) {
    // Scrolling is applied before padding, so the padding sits inside the scrolled content and the
    // bottom inset is reached at the end of the scroll rather than clipping it.
    Column(modifier.verticalScroll(rememberScrollState()).padding(contentPadding)) {
        BoardCard(
            state = state,
            onPlay = onPlay,
            onRemove = onLongPress,
            onAdd = onAdd,
            onRoute = onRoute,
            onVolume = onVolume,
            onStopAll = onStopAll,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Hold-to-talk through the outside speaker, above the speaker's status. */
@Composable
private fun TalkPad(
    model: SoundsViewModel,
    state: SoundsUiState,
    modifier: Modifier = Modifier,
) {
    // Lays out the talk card above the outside speaker status, and stops any talk when this pad
    // leaves the composition.
    val palette = LocalGlassPalette.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State object rather than being unwrapped, so the pointer handler can read the
    // current value at press time instead of a value captured at composition.
    val talking = model.talking.collectAsStateWithLifecycle()
    // The system dialog's answer, when the privileged grant could not give the microphone.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        context.showToast(context.getString(if (granted) R.string.sounds_talk_allowed else R.string.sounds_talk_no_mic))
    }
    // Keyed on the view model. Moving across the two-column width puts TalkPad in a different
    // branch, which disposes this effect and therefore stops an active talk.
    DisposableEffect(model) { StopTalkingOnDispose(model) }
    Column(
        modifier = modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GlassCard(Modifier.fillMaxWidth()) {
            // Passes through the scope, context and launcher the press handler needs in order to
            // grant or request the microphone.
            talkOutsideCardContent(palette, model, scope, context, launcher, talking)
        }
        // The speaker status shown beneath the talk card, computed from state.outside.
        OutsideSpeakerCard(state)
    }
}

/** Diameter of the round talk button. */
private val TALK_BUTTON_SIZE = 96.dp
/**
 * Extension on ColumnScope so its row can be placed directly in GlassCard's content. The button's
 * colours, text and level meter all switch on the same talking state.
 */
@Composable
private fun ColumnScope.talkOutsideCardContent(
    palette: GlassPalette,
    model: SoundsViewModel,
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    talkingState: State<Boolean>,
) {
    // Round button on the left, text column on the right, both centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val buttonLabel = stringResource(R.string.sounds_talk_button)
        // Clipping comes before background and border so both follow the circle. While talking,
        // the fill is solid accent and the border is fully opaque; otherwise the fill is 16%
        // accent and the border is at half strength.
        Box(
            modifier = Modifier
                .size(TALK_BUTTON_SIZE)
                .clip(CircleShape)
                .background(if (talkingState.value) palette.accent else palette.accent.copy(alpha = 0.16f))
                .border(2.dp, palette.accent.copy(alpha = if (talkingState.value) 1f else 0.5f), CircleShape)
                .semantics {
                    // The Box has no clickable modifier, so this semantics block is what gives
                    // screen readers a button role and a label for the raw pointer handler.
                    role = Role.Button
                    contentDescription = buttonLabel
                }
                .pointerInput(model, TalkPointerHandler(model, scope, talkingState, context, launcher)),
            contentAlignment = Alignment.Center,
        ) {
            // While talking, the icon uses onPrimary so it stays readable on the solid accent
            // fill.
            Icon(
                imageVector = Icons.Rounded.Mic,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = if (talkingState.value) MaterialTheme.colorScheme.onPrimary else palette.accentInk,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(
                    if (talkingState.value) R.string.sounds_talk_talking
                    else R.string.sounds_talk_title
                ),
                color = if (talkingState.value) palette.accentInk else palette.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // The live level meter and the stop hint appear only while talking; otherwise a hint
            // explains how to start.
            if (talkingState.value) {
                TalkLevel(model)
                Text(
                    stringResource(R.string.sounds_talk_stop_hint),
                    color = palette.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    stringResource(R.string.sounds_talk_hint),
                    color = palette.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Shows the talk input level as a horizontal bar that fills from the start edge.
 */
@Composable
private fun TalkLevel(model: SoundsViewModel) {
    val palette = LocalGlassPalette.current
    val viewModel = model
    // The level is read as a Float; the code below treats 0 as empty and 1 as full.
    val level by viewModel.talkLevel.collectAsStateWithLifecycle()

    // Curve the level (sqrt) so low values fill more of the meter.
    val animated by animateFloatAsState(
        targetValue = kotlin.math.sqrt(level).coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 80),
        label = "talkLevel",
    )
    // A grey track 8dp tall with rounded ends; the accent fill is drawn inside it.
    Box(
        modifier = Modifier.fillMaxWidth().height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(palette.ink.copy(alpha = 0.10f)),
    ) {
        // The fill width is the animated fraction of the track. For example, a raw level of 0.04
        // becomes sqrt 0.2, filling a fifth of the track, and a level of 0.25 fills half. The 80ms
        // tween smooths frame-to-frame jumps.
        Box(
            modifier = Modifier.fillMaxHeight().fillMaxWidth(animated)
                .background(palette.accent),
        )
    }
}

/**
 * Wraps the board content in a glass card and supplies the palette the content needs.
 */
@Composable
private fun BoardCard(
    state: SoundsUiState,
    onPlay: (BoardSound) -> Unit,
    onRemove: (BoardSound.Custom) -> Unit,
    onAdd: () -> Unit,
    onRoute: (SpeakerRoute) -> Unit,
    onVolume: (Int) -> Unit,
    onStopAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    GlassCard(
        modifier = modifier,
    ) {
        boardCardContent(palette, state, onPlay, onRemove, onAdd, onRoute, onVolume, onStopAll)
    }
}

/**
 * Smallest tile width allowed when working out how many columns fit.
 */
private val TILE_MIN_WIDTH = 124.dp

/** Compact, responsive sound board: as many equal tiles per row as fit (at least two), laid out row by
 *  row so every cell is a flex slot. The "Add" tile rides at the end and any trailing gap is an empty
 *  spacer, which keeps every tile the same width. */
@Composable
private fun SoundGrid(
    sounds: List<BoardSound>,
    playing: Set<String>,
    adding: Boolean,
    onPlay: (BoardSound) -> Unit,
    onRemove: (BoardSound.Custom) -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The constraints provide maxWidth, which sets the column count before any tile is laid out.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        val spacing = 10.dp
        // Fitting n tiles with n−1 gaps needs n·124 + (n−1)·10 ≤ maxWidth, which gives n ≤
        // (maxWidth+10)/134, truncated. At 400dp that gives 3 columns. At 200dp it gives 1, which
        // is raised to 2, so tiles can then be narrower than the minimum.
        val columns = ((maxWidth + spacing) / (TILE_MIN_WIDTH + spacing)).toInt().coerceAtLeast(2)
        // Appending one null lets the Add tile be laid out as an ordinary cell of the grid.
        val tiles: List<BoardSound?> = sounds + null // null = the "Add" tile, always last
        Column(verticalArrangement = Arrangement.spacedBy(spacing), horizontalAlignment = Alignment.Start) {
            // With 4 sounds and 3 columns there are 5 cells, so the rows hold 3 and 2, and one
            // spacer fills the last slot. With 5 sounds the 6 cells fill two rows and no spacer is
            // added.
            tiles.chunked(columns).forEach { rowTiles ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    rowTiles.forEach { tile ->
                        val tileModifier = Modifier.weight(1f)
                        if (tile == null) {
                            AddTile(adding, onAdd, tileModifier)
                        } else {
                            SoundTile(
                                sound = tile,
                                playing = tile.key in playing,
                                onClick = { onPlay(tile) },
                                onRemove = (tile as? BoardSound.Custom)?.let { { onRemove(it) } },
                                modifier = tileModifier,
                            )
                        }
                    }
                    // Pad the final row out to a full set of equal-width columns.
                    repeat(columns - rowTiles.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/**
 * Tile with a plus icon and an "add" label, outlined in the accent colour.
 * Clicks are ignored while [adding] is true.
 */
@Composable
private fun AddTile(
    adding: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val shape = RoundedCornerShape(18.dp)
    // The minimum height of 108dp matches SoundTile, so the Add tile lines up with the sound tiles
    // in its row.
    Column(
        modifier = modifier
            .heightIn(min = 108.dp)
            .clip(shape)
            .border(1.dp, palette.accent.copy(alpha = 0.35f), shape)
            .clickable(enabled = !adding, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        Icon(
            imageVector = Icons.Rounded.Add,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = palette.accentInk,
        )
        // The label switches to the adding text while an add runs, matching the disabled click.
        Text(
            text = stringResource(if (adding) R.string.sounds_adding else R.string.sounds_add),
            style = MaterialTheme.typography.labelLarge,
            color = palette.accentInk,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shows the card title and hint, then a coloured dot and label for the outside speaker's current
 * state.
 */
@Composable
private fun OutsideSpeakerCard(state: SoundsUiState) {
    val palette = LocalGlassPalette.current
    GlassCard(cornerRadius = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(R.string.sounds_outside_title),
                color = palette.ink,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = stringResource(R.string.sounds_outside_hint),
                color = palette.ink3,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Both the dot and the label text take the same colour, so the status reads by colour as
        // well as by text.
        val (labelRes, dotColor) = outsideStatus(state)
        Row(
            modifier = Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(dotColor))
            Text(
                text = stringResource(labelRes),
                color = dotColor,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}

// Status label and dot colour for the outside speaker.
@Composable
private fun outsideStatus(state: SoundsUiState): Pair<Int, Color> {
    // Marked composable because it reads the palette from the composition. Since the when is the
    // returned value, it must cover every OutsideState.
    val palette = LocalGlassPalette.current
    return when (state.outside) {
        OutsideState.ON -> R.string.engine_outside_on to palette.ok
        OutsideState.OFF -> R.string.sounds_outside_off to palette.ink3
        OutsideState.SWITCHING -> R.string.engine_outside_switching to palette.ink3
        OutsideState.UNREACHABLE -> R.string.sounds_outside_unreachable to palette.warn
    }
}

/** Short board label for a built-in pick. */
private val BuiltInSound.labelRes: Int
    get() = when (this) {
        // The when is the getter's value, so every BuiltInSound must have a line here for the code
        // to compile.
        BuiltInSound.CAR_HORN -> R.string.sound_car_horn
        BuiltInSound.TRUCK_HORN -> R.string.sound_truck_horn
        BuiltInSound.TRAIN_HORN -> R.string.sound_train_horn
        BuiltInSound.SHIP_HORN -> R.string.sound_ship_horn
        BuiltInSound.KLAXON -> R.string.sound_klaxon
        BuiltInSound.LA_CUCARACHA -> R.string.sound_la_cucaracha
        BuiltInSound.ICE_CREAM -> R.string.sound_ice_cream
        BuiltInSound.DOOR_CHIME -> R.string.sound_door_chime
        BuiltInSound.BELL -> R.string.sound_bell
        BuiltInSound.WOLF_HOWL -> R.string.sound_wolf_howl
        BuiltInSound.BLIP -> R.string.sound_blip
        BuiltInSound.WHOOP -> R.string.sound_whoop
    }

// Content of the sounds board card: the route choices, the play-on hint, the sound grid and the volume row.
@Composable
private fun ColumnScope.boardCardContent(
    palette: GlassPalette,
    state: SoundsUiState,
    onPlay: (BoardSound) -> Unit,
    onRemove: (BoardSound.Custom) -> Unit,
    onAdd: () -> Unit,
    onRoute: (SpeakerRoute) -> Unit,
    onVolume: (Int) -> Unit,
    onStop: () -> Unit,
) {
    // Everything below is emitted into the GlassCard's column, in order: title, route tiles, hint,
    // grid, then the volume row.
    Text(
        text = stringResource(R.string.sounds_board_title),
        color = palette.ink2,
        style = MaterialTheme.typography.titleSmall,
    )

    // The three route tiles have equal weight, and each one is selected when state.route matches
    // its route.
    Row(
        modifier = Modifier.padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        RouteTile(
            icon = Icons.Rounded.Weekend,
            title = stringResource(R.string.engine_route_inside),
            body = stringResource(R.string.engine_route_inside_body),
            selected = state.route == SpeakerRoute.INSIDE,
            onClick = { onRoute(SpeakerRoute.INSIDE) },
            modifier = Modifier.weight(1f),
        )
        RouteTile(
            icon = Icons.Rounded.Campaign,
            title = stringResource(R.string.engine_route_outside),
            body = stringResource(R.string.engine_route_outside_body),
            selected = state.route == SpeakerRoute.OUTSIDE,
            onClick = { onRoute(SpeakerRoute.OUTSIDE) },
            modifier = Modifier.weight(1f),
        )
        RouteTile(
            icon = Icons.Rounded.SurroundSound,
            title = stringResource(R.string.engine_route_both),
            body = stringResource(R.string.engine_route_both_body),
            selected = state.route == SpeakerRoute.BOTH,
            onClick = { onRoute(SpeakerRoute.BOTH) },
            modifier = Modifier.weight(1f),
        )
    }

    // Only INSIDE gets its own hint; OUTSIDE and BOTH share the outside hint.
    Text(
        text =
        stringResource(
            if (state.route == SpeakerRoute.INSIDE) {
                R.string.sounds_play_on_hint_inside
            } else {
                R.string.sounds_play_on_hint_outside
            },
        ),
        modifier = Modifier.padding(top = 10.dp),
        color = palette.ink3,
        style = MaterialTheme.typography.bodySmall,
    )

    // The playing set is matched against each sound's key to highlight the sounds currently
    // playing.
    SoundGrid(
        sounds = state.sounds,
        playing = state.playing,
        adding = state.adding,
        onPlay = onPlay,
        onRemove = onRemove,
        onAdd = onAdd,
        modifier = Modifier.padding(top = 14.dp),
    )

    Row(
        modifier = Modifier.padding(top = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.VolumeUp,
            contentDescription = stringResource(R.string.sounds_board_volume),
            tint = palette.ink3,
        )
        // These live across recompositions, so a drag in progress is not overwritten by incoming
        // state.
        val dragging = remember { mutableStateOf(false) }
        val sliderValue = remember { mutableFloatStateOf(state.volume.toFloat()) }
        // Follow the stored volume unless the user is dragging the slider.
        if (!dragging.value) sliderValue.floatValue = state.volume.toFloat()
        // During a drag only the local value moves. The view model hears of the change once, when
        // the drag finishes, with the value rounded: releasing at 42.6 sends 43.
        Slider(
            value = sliderValue.floatValue,
            onValueChange = {
                dragging.value = true
                sliderValue.floatValue = it
            },
            modifier = Modifier.weight(1f),
            valueRange = 0f..100f,
            onValueChangeFinished = {
                onVolume(sliderValue.floatValue.roundToInt())
                dragging.value = false
            },
            colors =
            SliderDefaults.colors(
                thumbColor = palette.accent,
                activeTrackColor = palette.accent,
                inactiveTrackColor = palette.ink.copy(alpha = 0.1f),
            ),
        )
        // Shows the local slider value, so the percentage follows the drag live. Tabular digits in
        // a fixed 44dp width stop the slider from shifting as the number changes.
        Text(
            text = "${sliderValue.floatValue.roundToInt()}%",
            modifier = Modifier.width(44.dp),
            color = palette.ink2,
            textAlign = TextAlign.End,
            style =
            MaterialTheme.typography.labelLarge.copy(
                fontFamily = monoFamily,
                fontFeatureSettings = "tnum",
            ),
        )
        // Enabled only while some sound is playing, like the stop-all action in the action stack.
        OutlinedButton(
            onClick = onStop,
            enabled = state.playing.isNotEmpty(),
        ) {
            Icon(
                Icons.Rounded.Stop,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(stringResource(R.string.sounds_stop_all))
        }
    }
}

// Tile that shows one sound on the sounds board: its emoji and label, a highlight
// while it is playing, and a remove button when onRemove is given.
@Composable
private fun SoundTile(
    sound: BoardSound,
    playing: Boolean,
    onClick: () -> Unit,
    onRemove: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The tile colours and label colour switch on playing, so several tiles can be highlighted at
    // once.
    val p = LocalGlassPalette.current
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier = modifier
            .heightIn(min = 108.dp)
            .clip(shape)
            .background(if (playing) p.accent.copy(alpha = 0.18f) else p.ink.copy(alpha = 0.03f))
            .border(1.dp, if (playing) p.accent.copy(alpha = 0.6f) else p.ink.copy(alpha = 0.08f), shape)
            .clickable(onClick = onClick),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Built-in sounds show their own emoji, while every custom sound shows the same note
            // glyph.
            Text(
                text = when (sound) {
                    is BoardSound.BuiltIn -> sound.sound.emoji
                    is BoardSound.Custom -> "🎵"
                },
                fontSize = 30.sp,
            )
            // Custom titles come from the sound itself and can be long, so they are limited to two
            // lines and end with an ellipsis.
            Text(
                text = when (sound) {
                    is BoardSound.BuiltIn -> stringResource(sound.sound.labelRes)
                    is BoardSound.Custom -> sound.title
                },
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (playing) p.accentInk else p.ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The button is placed at the top-end corner over the content, with a 36dp size around an
        // 18dp icon.
        if (onRemove != null) {
            IconButton(
                onClick = onRemove,
                modifier = Modifier.align(Alignment.TopEnd).size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = stringResource(R.string.sounds_remove),
                    modifier = Modifier.size(18.dp),
                    tint = p.ink3,
                )
            }
        }
    }
}

/**
 * Forwards tile taps to the view model's play; passed wherever the board expects a (BoardSound) ->
 * Unit.
 */
private class PlaySoundFunction(private val viewModel: SoundsViewModel) :
    (BoardSound) -> Unit {
    override fun invoke(sound: BoardSound) {
        viewModel.play(sound)
    }
}

/**
 * Forwards a route tile choice to the view model's setRoute.
 */
private class SetRouteFunction(private val viewModel: SoundsViewModel) :
    (SpeakerRoute) -> Unit {
    override fun invoke(route: SpeakerRoute) {
        viewModel.setRoute(route)
    }
}

/**
 * Receives the rounded slider value from the board when a drag ends and hands it to the view
 * model's setVolume.
 */
private class SetVolumeFunction(private val viewModel: SoundsViewModel) :
    (Int) -> Unit {
    override fun invoke(volume: Int) {
        viewModel.setVolume(volume)
    }
}

/**
 * Forwards the board's Stop button to the view model's stopAll.
 */
private class StopAllFunction(private val viewModel: SoundsViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.stopAll()
    }
}

/**
 * Returned from TalkPad's DisposableEffect, so dispose runs when the pad leaves the composition or
 * the model key changes, ending any talk in progress.
 */
private class StopTalkingOnDispose(private val viewModel: SoundsViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopTalking()
    }
}

/** Press handling for the talk button. */
private class TalkPointerHandler(
    private val viewModel: SoundsViewModel,
    private val coroutineScope: CoroutineScope,
    private val talkingNow: State<Boolean>,
    private val context: Context,
    private val askForMic: ManagedActivityResultLauncher<String, Boolean>,
) : PointerInputEventHandler {
    /**
     * Each press runs onPress once and takes one of three paths. If already talking, the press
     * stops the talk. If microphone access is available, the press starts a talk. Otherwise, the
     * press tries to obtain microphone access.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = {
                if (isTalking(talkingNow)) {
                    // A press while talking ends the talk.
                    viewModel.stopTalking()
                } else if (viewModel.hasMicrophone()) {
                    // Talking starts on the press itself, before the release is known, so audio
                    // begins without waiting to see whether this is a hold.
                    viewModel.startTalking()
                    // Hold to talk; a quick tap keeps talking until the next press.
                    val pressedAt = SystemClock.uptimeMillis()
                    // tryAwaitRelease returns false when the gesture is cancelled instead of
                    // released; that case always stops talking.
                    val released = tryAwaitRelease()
                    // For example, holding for 600ms meets the 450ms threshold, so releasing stops
                    // the talk. A 120ms tap leaves talking on, and the next press takes the first
                    // branch and stops it.
                    val heldLong = (SystemClock.uptimeMillis() - pressedAt) >= HOLD_TO_TALK_MS
                    if (!released || heldLong) {
                        viewModel.stopTalking()
                    }
                } else {
                    // No microphone access yet: try to grant it, otherwise
                    // ask for RECORD_AUDIO.
                    coroutineScope.launch {
                        // Runs in the composition's coroutine scope, so the press handler returns
                        // at once while the grant is attempted. Success is reported by a toast,
                        // and the user presses again to talk.
                        if (viewModel.grantMicrophone()) {
                            context.showToast(context.getString(R.string.sounds_talk_allowed))
                        } else {
                            // Falls back to the system permission dialog; its answer is handled by
                            // the launcher created in TalkPad.
                            askForMic.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            },
        )
    }
}

/** True while the car talk audio is held. */
private fun isTalking(talkingNow: State<Boolean>): Boolean = talkingNow.value

/** Collects one-shot sound-board feedback and shows it as toasts. */
private class SoundsMessageToaster(private val context: Context) : FlowCollector<SoundsMessage> {
    /**
     * Each emitted message becomes one toast: its args are spread as format arguments for its text
     * resource.
     */
    override suspend fun emit(value: SoundsMessage) {
        context.showToast(context.getString(value.text, *value.args.toTypedArray()), true)
    }
}
