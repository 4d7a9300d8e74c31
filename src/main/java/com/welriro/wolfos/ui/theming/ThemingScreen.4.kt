package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.LampZone
import com.welriro.wolfos.ui.components.ActionChip
import com.welriro.wolfos.ui.components.SegmentedGroup
import com.welriro.wolfos.ui.util.label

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
    // Null in every state but Ready, so "available" doubles as "state is Ready".
    val lamp = (state as? LampState.Ready)?.lamp
    val available = lamp != null
    // Pro zone-isolation only; basic users always edit the whole lamp.
    val zone = if (professional) lamp?.zone ?: LampZone.WHOLE else LampZone.WHOLE
    // Null without a lamp; the box content still renders but gets no setting.
    val setting = lamp?.settingFor(zone)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(
            stringResource(R.string.theming_lamp_title),
            style = MaterialTheme.typography.titleSmall,
        )
        // Ready shows no status line; its content is the controls below.
        when (state) {
            LampState.Loading -> LampCaption(stringResource(R.string.theming_lamp_reading))
            LampState.Unavailable -> Row(verticalAlignment = Alignment.CenterVertically) {
                // weight with fill = false lets a long caption shrink and wrap, so the retry chip
                // keeps its full width.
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
            val options = LampZone.entries
            // Every zone is keyed, so getValue in labelOf cannot throw for any option offered.
            val labels = options.associateWith { it.label() }
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LampLabel(stringResource(R.string.theming_lamp_area))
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
        // The content receives this scope, which carries the measured constraints.
        BoxWithConstraints {
            lampBoxContent(
                setting = setting,
                available = available,
                onHue = onHue,
                zone = zone,
                onBrightness = onBrightness,
                scope = this,
            )
        }
    }
}
