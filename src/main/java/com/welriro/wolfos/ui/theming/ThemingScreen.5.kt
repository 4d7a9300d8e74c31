package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.LampSetting
import com.welriro.wolfos.core.model.LampZone

/**
 * Smallest width that still uses the side-by-side layout. Anything narrower stacks the panes.
 */
private val LAMP_TWO_COLUMN_WIDTH = 520.dp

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
    // Side by side, each pane gets half the width left after the 20dp gap. At exactly 520dp, that
    // is 250dp per pane.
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
        // The lambda is remembered per callback and zone, so recompositions reuse one instance and
        // the slider only gets a new one when either of them changes.
        val onChange = remember(onHueChange, zone) { { step: Int -> onHueChange(zone, step) } }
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
        // Keyed like the hue callback, so the instance survives recomposition until the callback
        // or the zone changes.
        val onChange = remember(onBrightnessChange, zone) {
            { level: Int -> onBrightnessChange(zone, level) }
        }
        LampBrightnessSlider(setting?.brightnessLevel, enabled, onChange)
    }
}
