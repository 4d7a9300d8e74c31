package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.ThemePalette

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
        // Swatches wrap onto further rows when the pane is too narrow, keeping 12dp gaps both
        // across and between rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Swatches follow the declaration order of ThemePalette, and every entry is shown,
            // including the selected one.
            ThemePalette.entries.forEach { palette ->
                // A built-in palette only shows as selected while no custom palette is active.
                PaletteSwatch(
                    palette,
                    palette == selectedPalette && customSlot == null,
                    { viewModel.select(palette) },
                )
            }
        }
        // Shown under the same condition that clears every swatch's highlight, so either exactly
        // one built-in swatch is marked or this note appears, never both.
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
    Column(modifier = paneModifier) {
        // Arguments are positional, so their order must match LampControls' parameter list.
        LampControls(
            lampState,
            lampEnabled,
            viewModel::setLampEnabled,
            viewModel::setLampColor,
            viewModel::setLampEffect,
            viewModel::resetLamp,
        )
        // The 16dp top padding separates the status from the lamp controls above.
        AmbienceStatus(
            ambienceState,
            ambienceUnavailable,
            Modifier.padding(top = 16.dp),
        )
    }
}
