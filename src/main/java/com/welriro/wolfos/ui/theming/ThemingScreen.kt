/*
 * Renders the theming screen: a palette picker, a lamp and ambience pane fed by ThemingViewModel
 * state flows, and a stack of screen actions. ThemingScreen collects the view-model flows, chooses
 * one or two columns from the available width, and hands both panes as composable lambdas to
 * ThemingActionContent inside ScreenActionStack. The lamp pane passes through statusColumn and
 * LampControls to the hue and brightness sliders. Those sliders keep local state and report to the
 * view model, bound to the zone chosen in LampControls, only on a tap, at the end of a drag, or
 * when the slider is released. The professional UI mode adds zone selection and two extra lamp
 * toggle actions.
 */
package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NightlightRound
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AmbientLampState
import com.welriro.wolfos.core.model.LampHue
import com.welriro.wolfos.core.model.LampSetting
import com.welriro.wolfos.core.model.LampZone
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.ambience.AmbienceResult
import com.welriro.wolfos.ui.components.ActionChip
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.SegmentedGroup
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode
import com.welriro.wolfos.ui.util.label
import kotlin.math.roundToInt

@Composable
fun ThemingScreen(
    values: PaddingValues,
    modifier: Modifier = Modifier,
    model: ThemingViewModel = viewModel(factory = ThemingViewModel.Factory),
) {
    // Each flow is collected in a lifecycle-aware way, so collection pauses while the screen is
    // below STARTED, and each emission recomposes the readers below.
    val palette by model.palette.collectAsStateWithLifecycle()
    // accentHueStep is what paletteColumn receives as customSlot: any non-null value hides the
    // built-in selection and shows the custom-palette note.
    val accentHueStep by model.accentHueStep.collectAsStateWithLifecycle()
    val ambienceSync by model.ambienceSync.collectAsStateWithLifecycle()
    val ambience by model.ambience.collectAsStateWithLifecycle()
    // lampReady reaches AmbienceStatus through statusColumn's ambienceUnavailable parameter, where
    // it only chooses the Idle wording.
    val lampReady by model.lampReady.collectAsStateWithLifecycle()

    val lamp by model.lamp.collectAsStateWithLifecycle()
    // The professional flag gates zone selection in LampControls and the music-sync and
    // night-dimming actions; it is passed to statusColumn in the lampEnabled slot.
    val professional = LocalUiMode.current == UiMode.PROFESSIONAL
    val layoutDirection = LocalLayoutDirection.current
    // Start and end are resolved against the layout direction because PaddingValues stores them as
    // logical sides; the added dp is a margin on top of the insets, e.g. a 24dp bottom inset
    // becomes 48dp.
    val contentPadding = PaddingValues(
        start = values.calculateStartPadding(layoutDirection) + 16.dp,
        top = values.calculateTopPadding() + 12.dp,
        end = values.calculateEndPadding(layoutDirection) + 16.dp,
        bottom = values.calculateBottomPadding() + 24.dp,
    )
    BoxWithConstraints(modifier.fillMaxSize()) {
        // At 860dp or wider the panes sit side by side, and below that they stack in one scrolling
        // column; maxWidth comes from the incoming constraints, so the split follows the space
        // this screen is given.
        val twoColumn = maxWidth >= TWO_COLUMN_WIDTH
        // Panes are wrapped as lambdas taking a Modifier, so ThemingActionContent can apply
        // layout-specific weights and scrolling without knowing their arguments.
        val palettePane: @Composable (Modifier) -> Unit = { paneModifier ->
            paletteColumn(model, palette, accentHueStep, paneModifier)
        }
        val lampPane: @Composable (Modifier) -> Unit = { paneModifier ->
            statusColumn(model, professional, lamp, ambience, lampReady, paneModifier)
        }
        // The action list is rebuilt on each recomposition from the current sync flag, lamp state
        // and mode.
        ScreenActionStack(themingActions(model, ambienceSync, lamp, professional)) {
            ThemingActionContent(contentPadding, twoColumn, palettePane, lampPane, this)
        }
    }
}

@Composable
private fun ThemingActionContent(
    values: PaddingValues,
    twoColumn: Boolean,
    palettePane: @Composable (Modifier) -> Unit,
    lampPane: @Composable (Modifier) -> Unit,
    scope: BoxScope,
) {
    val accessor = scope
    // BoxScope is brought in as receiver so the Row can use matchParentSize, which sizes it to the
    // surrounding box without adding to that box's own measurement.
    with(accessor) {
    if (twoColumn) {
        // Palette and lamp side by side, each scrolling on its own; the lamp pane
        // leaves room at its end for the actions.
        Row(
            Modifier.matchParentSize().padding(values),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // With weights 1.4 and 1, the palette takes 1.4/2.4, about 58%, of the width left
            // after the 24dp gap; each pane has its own scroll state, so scrolling one never moves
            // the other.
            palettePane(Modifier.weight(PALETTE_WEIGHT).fillMaxHeight().verticalScroll(rememberScrollState()))
            // The 96dp end padding is applied inside the scroll container, which narrows the lamp
            // content rather than the scrollable area.
            lampPane(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(end = 96.dp))
        }
    } else {
        // Single column: palette, then lamp, one scroll.
        Column(Modifier.padding(values).verticalScroll(rememberScrollState())) {
            // Here the panes only fill the width and are not scrollable themselves, because a
            // verticalScroll nested inside the column's scroll would be measured with infinite
            // height.
            palettePane(Modifier.fillMaxWidth())
            Spacer(Modifier.height(32.dp))
            lampPane(Modifier.fillMaxWidth())
        }
    }
    }
}

private val PALETTE_WEIGHT = 1.4f

private val TWO_COLUMN_WIDTH = 860.dp

/**
 * A fixed swatch width keeps every card the same size, so FlowRow wraps them into even rows.
 */
private val SWATCH_WIDTH = 132.dp
private val SWATCH_HEIGHT = 64.dp

/**
 * Twenty-four intervals give 25 gradient colours, and integer division spaces them roughly five
 * steps apart: stop 0 → step 1, stop 1 → 126/24 = 5 → step 6, stop 12 → step 64, stop 24 → step
 * 127.
 */
private const val HUE_TRACK_STOPS = 24

/** Lamp hue gradient sampled evenly over steps 1..127. */
private val LAMP_HUE_TRACK =
    (0..HUE_TRACK_STOPS).map { LampHue.colorForStep(it * 126 / HUE_TRACK_STOPS + 1) }

/**
 * Minimum width of the lamp-controls box at which the hue and brightness panes sit side by side.
 */
private val LAMP_TWO_COLUMN_WIDTH = 520.dp

/**
 * Shared by both sliders so the hue track and the brightness row have the same height.
 */
private val LAMP_CONTROL_HEIGHT = 44.dp

private val HUE_THUMB_WIDTH = 40.dp

private const val DISABLED_ALPHA = 0.4f

/**
 * Palette pane of the theming screen: a short description, the palette
 * swatches, and a note when a custom palette is active.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun paletteColumn(
    viewModel: ThemingViewModel,
    selectedPalette: ThemePalette,
    customSlot: Int?,
    paneModifier: Modifier,
) {
    Column(modifier = paneModifier) {
        Text(
            text = stringResource(R.string.theming_palette_body),
            modifier = Modifier.padding(bottom = 14.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Built-in palettes are listed in enum declaration order; clicking one calls select
            // even when it is already selected.
            ThemePalette.entries.forEach { palette ->
                // A built-in palette only shows as selected while no custom palette is active.
                PaletteSwatch(
                    palette,
                    palette == selectedPalette && customSlot == null,
                    { viewModel.select(palette) },
                )
            }
        }
        // customSlot is only tested for null here; its value is never shown.
        if (customSlot != null) {
            Text(
                text = stringResource(R.string.theming_palette_custom),
                modifier = Modifier.padding(top = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Lamp pane of the theming screen: the lamp controls followed by the
 * ambience status.
 */
@Composable
internal fun statusColumn(
    viewModel: ThemingViewModel,
    lampEnabled: Boolean,
    lampState: LampState,
    ambienceState: AmbienceState,
    ambienceUnavailable: Boolean,
    paneModifier: Modifier,
) {
    // lampEnabled feeds the professional parameter of LampControls, and ambienceUnavailable feeds
    // the lampReady parameter of AmbienceStatus; the arguments are positional, so their order
    // matters.
    Column(modifier = paneModifier) {
        // The four view-model callbacks are passed positionally as onZone, onHue, onBrightness and
        // onRetry.
        LampControls(
            lampState,
            lampEnabled,
            SelectLampZone(viewModel),
            SetLampHue(viewModel),
            SetLampBrightness(viewModel),
            ReloadLamp(viewModel),
        )
        // The outer Column has no arrangement, so this top padding is the only gap between the
        // lamp controls and the status line.
        AmbienceStatus(
            ambienceState,
            ambienceUnavailable,
            Modifier.padding(top = 16.dp),
        )
    }
}

@Composable
private fun themingActions(
    model: ThemingViewModel,
    ambience: Boolean,
    lamp: LampState,
    professional: Boolean,
): List<StackAction> {
    // Non-null only while the lamp reading is Ready; the per-lamp toggles need it to know their
    // current values.
    val currentLamp = (lamp as? LampState.Ready)?.lamp
    val syncActionLabel = stringResource(R.string.theming_ambience_sync)
    val syncPaletteLabel = stringResource(R.string.theming_ambience_sync_now)
    val lampMusicSyncLabel = stringResource(R.string.theming_lamp_music)
    val lampNightDimmingLabel = stringResource(R.string.theming_lamp_night)
    val lampRetryLabel = stringResource(R.string.theming_lamp_retry)
    // The order is fixed: ambience toggle, sync-now, the two pro lamp toggles, then retry. Ready
    // and Unavailable exclude each other, so the list holds two to four actions.
    return buildList {
        // The click lambda is remembered for each ambience value, so it always sets the opposite
        // of the value in effect when it was built.
        add(StackAction(
            icon = Icons.Outlined.LightMode,
            label = syncActionLabel,
            onClick = remember(model, ambience) { { model.setAmbienceSync(!ambience) } },
            active = ambience,
        ))
        // Sync-now stays in the stack but is disabled while ambience sync is off.
        add(StackAction(
            icon = Icons.Filled.Lightbulb,
            label = syncPaletteLabel,
            onClick = model::syncNow,
            enabled = ambience,
        ))
        // Both lamp toggles need a Ready reading; each is disabled when its value is null and
        // shown as active only when its value is true.
        if (professional && currentLamp != null) {
            // Keying remember on currentLamp rebuilds the toggle lambda for each new reading, so
            // the flipped value comes from the latest state.
            add(StackAction(
                icon = Icons.Filled.MusicNote,
                label = lampMusicSyncLabel,
                onClick = remember(model, currentLamp) { musicSyncToggle(model, currentLamp) },
                active = currentLamp.musicSync == true,
                enabled = currentLamp.musicSync != null,
            ))
            add(StackAction(
                icon = Icons.Filled.NightlightRound,
                label = lampNightDimmingLabel,
                onClick = remember(model, currentLamp) { nightDimmingToggle(model, currentLamp) },
                active = currentLamp.nightDimming == true,
                enabled = currentLamp.nightDimming != null,
            ))
        }
        // For Unavailable, retry appears in the action stack as well as in the chip shown by
        // LampControls.
        if (lamp is LampState.Unavailable) {
            add(StackAction(
                icon = Icons.Filled.Refresh,
                label = lampRetryLabel,
                onClick = model::reloadLamp,
            ))
        }
    }
}

@Composable
private fun LampControls(
    state: LampState,
    professional: Boolean,
    onZone: (LampZone) -> Unit,
    onHue: (LampZone, Int) -> Unit,
    onBrightness: (LampZone, Int) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // lamp is null during Loading and Unavailable; available is then false, which disables the
    // sliders and the zone picker.
    val lamp = (state as? LampState.Ready)?.lamp
    val available = lamp != null
    // Pro zone-isolation only; basic users always edit the whole lamp.
    val zone = if (professional) lamp?.zone ?: LampZone.WHOLE else LampZone.WHOLE
    // With no reading, setting is null and each slider falls back to its own default or last
    // value.
    val setting = lamp?.settingFor(zone)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(
            stringResource(R.string.theming_lamp_title),
            style = MaterialTheme.typography.titleSmall,
        )
        // A status caption appears only for Loading and Unavailable; Ready adds nothing here
        // because the controls below show the values.
        when (state) {
            LampState.Loading -> LampCaption(stringResource(R.string.theming_lamp_reading))
            LampState.Unavailable -> Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long caption shrink and wrap instead of pushing
                // the retry chip out of the row, while a short caption keeps its natural width.
                LampCaption(
                    stringResource(R.string.theming_lamp_unavailable),
                    Modifier
                        .weight(1f, fill = false)
                        .padding(end = 12.dp),
                )
                ActionChip(
                    icon = Icons.Filled.Refresh,
                    label = stringResource(R.string.theming_lamp_retry),
                    onClick = onRetry,
                )
            }
            is LampState.Ready -> Unit
        }
        // Pro users pick the zone; basic users only see the zone's description.
        if (professional) {
            // Every zone is offered, and labels are resolved into a map once per composition so
            // labelOf can look them up.
            val options = LampZone.entries
            val labels = options.associateWith { it.label() }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LampLabel(stringResource(R.string.theming_lamp_area))
                // Selections are dropped while no reading exists, and the group is dimmed to 40%
                // alpha to match the sliders' disabled look.
                SegmentedGroup(
                    options = options,
                    selected = zone,
                    onSelect = { if (available) onZone(it) },
                    labelOf = { labels.getValue(it) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(if (available) 1f else 0.4f),
                )
                LampCaption(zone.description())
            }
        } else {
            LampCaption(zone.description())
        }
        // BoxWithConstraints supplies the maxWidth that the extension overload reads; the named
        // arguments resolve this call to that overload.
        BoxWithConstraints {
            LampControls(
                setting = setting,
                enabled = available,
                onHueChange = onHue,
                onBrightnessChange = onBrightness,
                zone = zone,
            )
        }
    }
}

/**
 * Lays the hue and brightness panes side by side on a wide layout, or stacked on a
 * compact one. Side by side, the pane weights divide the width equally.
 */
@Composable
private fun BoxWithConstraintsScope.LampControls(
    setting: LampSetting?,
    enabled: Boolean,
    onHueChange: (LampZone, Int) -> Unit,
    onBrightnessChange: (LampZone, Int) -> Unit,
    zone: LampZone,
) {
    // Example: at 600dp the panes sit side by side, each (600 − 20) / 2 = 290dp wide; at 400dp
    // they stack.
    if (maxWidth >= LAMP_TWO_COLUMN_WIDTH) {
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            HueControl(setting, enabled, onHueChange, zone, Modifier.weight(1f))
            BrightnessControl(setting, enabled, onBrightnessChange, zone, Modifier.weight(1f))
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            HueControl(setting, enabled, onHueChange, zone, Modifier.fillMaxWidth())
            BrightnessControl(setting, enabled, onBrightnessChange, zone, Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun HueControl(
    setting: LampSetting?,
    enabled: Boolean,
    onHueChange: (LampZone, Int) -> Unit,
    zone: LampZone,
    paneModifier: Modifier,
) {
    Column(modifier = paneModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LampLabel(stringResource(R.string.theming_lamp_colour))
        // Binds the current zone so the slider reports only a step; remember rebuilds the lambda
        // only when the callback or the zone changes.
        val onChange = remember(onHueChange, zone) { { step: Int -> onHueChange(zone, step) } }
        // A null setting passes a null step, so the slider starts at step 1 or keeps its last
        // value.
        LampHueSlider(setting?.hueStep, enabled, onChange)
    }
}

@Composable
private fun BrightnessControl(
    setting: LampSetting?,
    enabled: Boolean,
    onBrightnessChange: (LampZone, Int) -> Unit,
    zone: LampZone,
    paneModifier: Modifier,
) {
    Column(modifier = paneModifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LampLabel(stringResource(R.string.theming_lamp_brightness))
        // Same zone binding as the hue control, for the brightness level.
        val onChange = remember(onBrightnessChange, zone) {
            { level: Int -> onBrightnessChange(zone, level) }
        }
        // A null level leaves the slider at full brightness, or at its last value if it already
        // had one.
        LampBrightnessSlider(setting?.brightnessLevel, enabled, onChange)
    }
}

/**
 * Hue track for steps 1..127: the gradient spans the full range and the thumb takes the current
 * step's colour. Local stepValue follows the finger, and the caller is told of a change on a tap
 * or when a drag ends.
 */
@Composable
fun LampHueSlider(
    step: Int?,
    enabled: Boolean,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // stepValue: discrete 1..127 for the given lamp.
    val stepValue = remember { mutableIntStateOf(step ?: 1) }
    // Keep local state synchronized with external changes.
    LaunchedEffect(step) { if (step != null) stepValue.value = step }
    // The gesture blocks restart only when enabled changes, so they read the callback through this
    // holder to reach the newest onChange.
    val latestOnChange = rememberUpdatedState(onChange)
    val trackShape = RoundedCornerShape(12.dp)
    val thumbShape = RoundedCornerShape(10.dp)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(LAMP_CONTROL_HEIGHT)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(trackShape)
            // Rainbow fills the entire track.
            .background(Brush.horizontalGradient(LAMP_HUE_TRACK))
            .pointerInput(enabled) {
                // While disabled, no detector is installed and touches do nothing; keying on
                // enabled restarts the block when the state flips.
                if (enabled) {
                    // A tap moves the thumb and reports the new step at once.
                    detectTapGestures { offset ->
                        stepValue.value = stepAt(offset.x, size.width)
                        latestOnChange.value(stepValue.value)
                    }
                }
            }
            .pointerInput(enabled) {
                if (enabled) {
                    // The step is only reported once the drag ends.
                    detectHorizontalDragGestures(
                        onDragEnd = { latestOnChange.value(stepValue.value) },
                    ) { change, _ ->
                        change.consume()
                        // Positions are in the track's own pixels and are clamped in stepAt, so
                        // dragging past either end holds the step at that end's value.
                        stepValue.value = stepAt(change.position.x, size.width)
                    }
                }
            },
    ) {
        // Thumb handle indicating the current hue position.
        // fraction: map step 1..127 to 0..1, then compute align = -1 + 2 * fraction.
        val hueFraction = (stepValue.value - 1) / 126f
        // Example: step 64 → 63/126 = 0.5 → align 0, centred; step 1 → −1, flush left; step 127 →
        // +1, flush right. The bias places the 40dp thumb within the space left after its width,
        // so it never overhangs the track.
        val align = hueFraction * 2f - 1f
        // BiasAbsoluteAlignment ignores layout direction, which keeps the thumb in line with the
        // left-to-right gradient and the raw pointer x in right-to-left locales.
        Box(
            modifier = Modifier
                .align(BiasAbsoluteAlignment(horizontalBias = align, verticalBias = 0f))
                .width(HUE_THUMB_WIDTH)
                .fillMaxHeight()
                .padding(vertical = 3.dp)
                .clip(thumbShape)
                .background(LampHue.colorForStep(stepValue.value))
                .border(3.dp, Color.White, thumbShape),
        )
    }
}

/** Map a x position to a discrete hueStep 1..127. */
private fun stepAt(x: Float, width: Int): Int {
    // Clamping keeps drags beyond the track from giving fractions outside 0..1.
    val clampedX = x.coerceIn(0f, width.toFloat())
    // With a width of 0 this is 0/0 = NaN; toInt turns NaN into 0, so the result is step 1.
    val fraction = clampedX / width.toFloat()
    // If MAX_STEP is 127, half the width gives 1 + (0.5 × 126).toInt() = 64. toInt truncates, so
    // every step but the last covers an equal slice of width, and the last is reached only at the
    // far edge.
    val raw = 1 + (fraction * (LampHue.MAX_STEP - 1)).toInt()
    // The final clamp bounds the result to 1..MAX_STEP whatever the arithmetic gives.
    return raw.coerceIn(1, LampHue.MAX_STEP)
}

/**
 * Brightness row made of an icon, a six-position slider and a percentage label. While the thumb
 * moves, only local state changes; the rounded level is reported once, when the user lets go.
 */
@Composable
fun LampBrightnessSlider(
    /** Nivel de brillo en 0..5, o `null` si no hay lectura. */
    level: Int?,
    enabled: Boolean,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // El slider trabaja en 0..5; el porcentaje mostrado es `nivel * 100 / 5`
    // y avanza en saltos del 20 %. Sin lectura empieza en el máximo.
    var current by remember { mutableFloatStateOf(level?.toFloat() ?: 5f) }
    // Sigue a la lectura del coche cuando cambia.
    LaunchedEffect(level) { level?.let { current = it.toFloat() } }

    Row(
        modifier = modifier.height(LAMP_CONTROL_HEIGHT),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has no content description.
        Icon(
            imageVector = Icons.Outlined.LightMode,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // steps = 4 adds four stops between the ends, giving positions 0..5; roundToInt covers a
        // value that lands between stops.
        Slider(
            value = current,
            onValueChange = { current = it },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 10.dp),
            enabled = enabled,
            valueRange = 0f..5f,
            steps = 4, // 0,1,2,3,4,5 → con `round` los tramos caen en saltos del 20 %
            onValueChangeFinished = { onChange(current.roundToInt()) },
        )
        // The label shows the local value, so the percentage follows the thumb during a drag,
        // before onChange fires.
        Text(
            text = stringResource(R.string.theming_lamp_brightness_value, current.roundToInt() * 100 / 5),
            modifier = Modifier.widthIn(min = 44.dp), // el "100%" no se parte
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Rótulo de un control de lámpara. */
@Composable
private fun LampLabel(text: String) = Text(
    text = text,
    style = MaterialTheme.typography.bodyMedium,
    fontWeight = FontWeight.Medium,
)

/** Texto de ayuda pequeño bajo un control de lámpara. */
@Composable
private fun LampCaption(text: String, modifier: Modifier = Modifier) = Text(
    text = text,
    modifier = modifier,
    style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

/** Texto descriptivo de la zona de lámpara. */
@Composable
private fun LampZone.description(): String = when (this) {
    // The when has no else branch, so a new LampZone entry fails to compile until it gets a
    // description here.
    LampZone.WHOLE -> stringResource(R.string.theming_lamp_area_whole_body)
    LampZone.FRONT -> stringResource(R.string.theming_lamp_area_front_body)
    LampZone.REAR -> stringResource(R.string.theming_lamp_area_rear_body)
}

/** A coloured dot and a caption describing the current ambience sync state. */
@Composable
private fun AmbienceStatus(state: AmbienceState, lampReady: Boolean, modifier: Modifier = Modifier) {
    // p is the glass palette from composition; its tones colour the status dot.
    val p = LocalGlassPalette.current
    // With no else branches, this compiles only while every AmbienceState and AmbienceResult case
    // is handled.
    val (tone, text) = when (state) {
        // Idle depends only on lampReady: the ready wording in ink3 when true, otherwise the
        // unknown wording in ink4.
        AmbienceState.Idle -> if (lampReady) p.ink3 to stringResource(R.string.theming_ambience_ready)
        else p.ink4 to stringResource(R.string.theming_ambience_unknown)
        AmbienceState.Syncing -> p.ink3 to stringResource(R.string.theming_ambience_syncing)
        is AmbienceState.Done -> when (val r = state.result) {
            is AmbienceResult.Synced ->
                p.ok to stringResource(R.string.theming_ambience_synced)
            AmbienceResult.NotConnected ->
                p.warn to stringResource(R.string.theming_ambience_not_connected)
            // Unsupported shares ink4 with the unknown idle state; the Refused case below puts its
            // detail text into the caption through the format argument.
            AmbienceResult.Unsupported ->
                p.ink4 to stringResource(R.string.theming_ambience_unsupported)
            is AmbienceResult.Refused ->
                p.crit to stringResource(R.string.theming_ambience_refused, r.detail)
        }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The 7dp dot carries the tone, while the text stays onSurfaceVariant in every state.
        Box(Modifier.size(7.dp).clip(CircleShape).background(tone))
        Text(
            text, Modifier.padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

// lamp-setting lambdas
private fun musicSyncToggle(
    vm: ThemingViewModel,
    lamp: AmbientLampState,
): () -> Unit =
    { vm.setLampMusicSync(!(lamp.musicSync ?: false)) }

/**
 * Like the music toggle, this captures the lamp snapshot and flips its value, treating null as off
 * so a click turns the feature on.
 */
private fun nightDimmingToggle(
    vm: ThemingViewModel,
    lamp: AmbientLampState,
): () -> Unit =
    { vm.setLampNightDimming(!(lamp.nightDimming ?: false)) }

// -- Building blocks ----------------------------------------------------------------------

@Composable
private fun PaletteSwatch(
    palette: ThemePalette,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // p supplies the neutral ink for the unselected outline; selected cards use the palette's own
    // accent.
    val p = LocalGlassPalette.current
    // clickable comes after clip, so the ripple follows the rounded corners, and before the inner
    // padding, so the whole card, margin included, responds to taps.
    Column(
        modifier =
            Modifier
                .width(SWATCH_WIDTH)
                .clip(RoundedCornerShape(16.dp))
                // Selected swatches get a thicker accent-coloured outline
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) palette.accent else p.ink.copy(alpha = 0.1f),
                    RoundedCornerShape(16.dp),
                )
                .clickable(onClick = onClick)
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The preview runs from the palette's accent to its accentDeep.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(SWATCH_HEIGHT)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Brush.linearGradient(listOf(palette.accent, palette.accentDeep))),
            contentAlignment = Alignment.Center,
        ) {
            // The check badge appears only on the selected swatch, tinted accentDeep on a
            // near-opaque white disc.
            if (selected) {
                Box(
                    modifier =
                        Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.92f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        tint = palette.accentDeep,
                        modifier = Modifier.size(17.dp),
                    )
                }
            }
        }
        // A single line keeps long names from making one card taller than the others.
        Text(
            palette.label(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
