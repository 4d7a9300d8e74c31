package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.core.model.LampHue
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.StackAction
import com.welriro.wolfos.ui.theme.LocalUiMode

@Composable
fun ThemingScreen(
    values: PaddingValues,
    modifier: Modifier = Modifier,
    model: ThemingViewModel = viewModel(factory = ThemingViewModel.factory),
) {
    val palette by model.palette.collectAsStateWithLifecycle()
    val accentHueStep by model.accentHueStep.collectAsStateWithLifecycle()
    val ambienceSync by model.ambienceSync.collectAsStateWithLifecycle()
    val ambience by model.ambience.collectAsStateWithLifecycle()
    val lampReady by model.lampReady.collectAsStateWithLifecycle()

    val lamp by model.lamp.collectAsStateWithLifecycle()
    val professional = LocalUiMode.current == UiMode.PROFESSIONAL
    val layoutDirection = LocalLayoutDirection.current
    // Start and end come from the layout direction, so right-to-left layouts keep their insets on
    // the correct side. For example, an 8dp start inset becomes 24dp.
    val contentPadding = PaddingValues(
        start = values.calculateStartPadding(layoutDirection) + 16.dp,
        top = values.calculateTopPadding() + 12.dp,
        end = values.calculateEndPadding(layoutDirection) + 16.dp,
        bottom = values.calculateBottomPadding() + 24.dp,
    )
    BoxWithConstraints(modifier.fillMaxSize()) {
        // A width of exactly 860dp already counts as two columns.
        val twoColumn = maxWidth >= TWO_COLUMN_WIDTH
        val palettePane: @Composable (Modifier) -> Unit = { paneModifier ->
            ThemingPane(model, palette, accentHueStep, paneModifier)
        }
        val lampPane: @Composable (Modifier) -> Unit = { paneModifier ->
            ThemingDetailPane(professional, model, lamp, ambience, lampReady, paneModifier)
        }
        // The action list is rebuilt from the current state on every recomposition, so visibility
        // follows the model.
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
    // The BoxScope receiver is what makes matchParentSize available to the Row.
    with(accessor) {
    if (twoColumn) {
        // Palette and lamp side by side, each scrolling on its own; the lamp pane
        // leaves room at its end for the actions.
        Row(
            Modifier.matchParentSize().padding(values),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Weights 1.4 and 1 split the row's width after the 24dp gap, so the palette gets
            // about 58% of it.
            palettePane(Modifier.weight(PALETTE_WEIGHT).fillMaxHeight().verticalScroll(rememberScrollState()))
            lampPane(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(end = 96.dp))
        }
    } else {
        // Single column: palette, then lamp, one scroll.
        Column(Modifier.padding(values).verticalScroll(rememberScrollState())) {
            // These panes take only the width, because the scrolling column gives its children
            // unbounded height.
            palettePane(Modifier.fillMaxWidth())
            Spacer(Modifier.height(32.dp))
            lampPane(Modifier.fillMaxWidth())
        }
    }
    }
}

/** Actions for the stack; Apply Palette shows only while another palette is selected. */
@Composable
private fun themingActions(
    model: ThemingViewModel,
    lampReady: Boolean,
    lamp: LampState,
    professional: Boolean,
): List<StackAction> = buildList {
    if (professional) {
        add(StackAction(SettingsIcons.Cancel, "Load Custom") { model.loadCustomPalette() })
        if (model.editingCustom) add(StackAction(SettingsIcons.Delete, "Clear Custom") { model.deleteCustomPalette() })
        // Duplicate Palette appears only while the custom palette is selected.
        if (model.selectedId == ThemingViewModel.CUSTOM_ID) add(
            StackAction(SettingsIcons.Copy, "Duplicate Palette") {
                model.duplicatePalette()
            },
        )
        add(StackAction(SettingsIcons.Download, "Export Palette") { model.exportPalette() })
        add(StackAction(SettingsIcons.Upload, "Import Palette") { model.importPalette() })
    }
    add(StackAction(SettingsIcons.LinkOn, "Pair Lamps") { model.pairLamps() })
    // Power and Delete Lamp appear only while this flag is true.
    if (lampReady) {
        // Power sends the opposite of the current lamp.on, so each tap toggles it.
        add(StackAction(SettingsIcons.Power, "Power", destructive = !lamp.on) { model.setLampPower(!lamp.on) })
        add(StackAction(SettingsIcons.Delete, "Delete Lamp") { model.deleteLamp() })
    }
    // Edit Palette and Clear Custom never appear together; one shows only while editing and the
    // other only while not.
    if (!model.editingCustom) add(StackAction(SettingsIcons.Edit, "Edit Palette") { model.setEditingCustom(true) })
    if (model.selectedId != model.activeId) {
        // The selection applies only through this action.
        add(StackAction(SettingsIcons.Confirm, "Apply Palette") { model.applySelectedPalette() })
    }
}

private val PALETTE_WEIGHT = 1.4f

private val TWO_COLUMN_WIDTH = 860.dp

private val SWATCH_WIDTH = 132.dp
private val SWATCH_HEIGHT = 64.dp

/**
 * With 24 stops the track samples 25 steps, from step 1 (i=0) to 24*126/24+1 = 127 (i=24); integer
 * division makes i=1 land on step 6.
 */
private const val HUE_TRACK_STOPS = 24

/** Lamp hue gradient sampled evenly over steps 1..127. */
private val LAMP_HUE_TRACK =
    (0..HUE_TRACK_STOPS).map { LampHue.colorForStep(it * 126 / HUE_TRACK_STOPS + 1) }

private val LAMP_TWO_COLUMN_WIDTH = 520.dp

private val LAMP_CONTROL_HEIGHT = 44.dp

private val HUE_THUMB_WIDTH = 40.dp

private const val DISABLED_ALPHA = 0.4f
