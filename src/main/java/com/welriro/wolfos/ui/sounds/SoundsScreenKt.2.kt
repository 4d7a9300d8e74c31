package com.welriro.wolfos.ui.sounds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Stop
import androidx.compose.material.icons.rounded.SurroundSound
import androidx.compose.material.icons.rounded.Weekend
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.data.sound.SpeakerRoute
import com.welriro.wolfos.ui.dashboard.components.monoFamily
import com.welriro.wolfos.ui.engine.RouteTile
import com.welriro.wolfos.ui.theme.GlassPalette
import kotlin.math.roundToInt

// Content of the sounds board card: the route choices, the play-on hint, the sound grid and the volume row.
@Composable
private fun ColumnScope.boardCardContent(
    palette: GlassPalette,
    state: SoundsUiState,
    onPlay: (String) -> Unit,
    onRemove: (String) -> Unit,
    onAdd: () -> Unit,
    onRoute: (SpeakerRoute) -> Unit,
    onVolume: (Float) -> Unit,
    onStop: () -> Unit,
) {
    Text(
        text = stringResource(R.string.sounds_board_title),
        color = palette.ink2,
        style = MaterialTheme.typography.titleSmall,
    )

    // The three tiles share the row width equally. The tile whose route equals state.route is
    // shown as selected.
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

    // Only INSIDE gets the inside hint. OUTSIDE and BOTH both show the outside hint.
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
        // The slider keeps its own value while a drag is in progress, so that recompositions
        // carrying the old stored volume don't snap the thumb back under the user's finger.
        val dragging = remember { mutableStateOf(false) }
        val sliderValue = remember { mutableFloatStateOf(state.volume) }
        // Follow the stored volume unless the user is dragging the slider.
        if (!dragging.value) sliderValue.floatValue = state.volume
        // onVolume is called only once, on release, with the final value, not on every change. The
        // range 0..100 is read directly as a percentage by the label.
        Slider(
            value = sliderValue.floatValue,
            onValueChange = {
                dragging.value = true
                sliderValue.floatValue = it
            },
            modifier = Modifier.weight(1f),
            valueRange = 0f..100f,
            onValueChangeFinished = {
                onVolume(sliderValue.floatValue)
                dragging.value = false
            },
            colors =
            SliderDefaults.colors(
                thumbColor = palette.accent,
                activeTrackColor = palette.accent,
                inactiveTrackColor = palette.ink.copy(alpha = 0.1f),
            ),
        )
        // The label shows the local slider value, so it follows the drag before the stored volume
        // changes. For example, 37.6 is shown as "38%". The fixed 44dp width and tabular digits
        // keep the slider's width steady as the digit count changes.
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
        // Stop is enabled only while the playing collection is non-empty.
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
            Text(stringResource(R.string.sounds_board_stop))
        }
    }
}
