package com.welriro.wolfos.ui.sounds

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.BuiltInSound
import com.welriro.wolfos.data.sound.OutsideState
import com.welriro.wolfos.ui.theme.LocalGlassPalette

@Composable
private fun OutsideSpeakerCard(state: SoundsUiState) {
    val palette = LocalGlassPalette.current
    GlassCard(cornerRadius = 14.dp, interactive = false) {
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
        val (labelRes, dotColor) = outsideStatus(state)
        Row(
            modifier = Modifier.padding(top = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(dotColor))
            // The label takes the same colour as the dot, so the status reads in one hue.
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
    // Reading LocalGlassPalette is why this helper is @Composable, so it can only be called during
    // composition.
    val palette = LocalGlassPalette.current
    // The when has no else branch, so adding an OutsideState value fails to compile until it gets
    // a label and colour here.
    return when (state.outside) {
        OutsideState.ON -> R.string.engine_outside_on to palette.ok
        OutsideState.OFF -> R.string.sounds_outside_off to palette.ink3
        // SWITCHING shares the neutral ink3 colour with OFF, so only the label tells them apart.
        // UNREACHABLE alone uses warn.
        OutsideState.SWITCHING -> R.string.engine_outside_switching to palette.ink3
        OutsideState.UNREACHABLE -> R.string.sounds_outside_unreachable to palette.warn
    }
}

/** Short board label for a built-in pick. */
private val BuiltInSound.labelRes: Int
    get() = when (this) {
        // This exhaustive when has no else branch, so every new BuiltInSound needs a string
        // resource mapped here before it compiles.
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
