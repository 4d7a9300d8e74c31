package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.LampZone
import kotlin.math.roundToInt

private val LAMP_CONTROL_HEIGHT = 44.dp

/**
 * When level turns null after a reading, the slider keeps its last value instead of jumping back
 * to 5. A non-null level overwrites any position the user left unsent.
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
        Icon(
            imageVector = Icons.Outlined.LightMode,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // onChange fires only when the drag ends, with the rounded level. Intermediate positions
        // stay local, so the caller gets one integer in 0..5 per gesture.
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
        // The label rounds the live value, so it updates during the drag. For example, 2.6 rounds
        // to 3 and shows 3 * 100 / 5 = 60.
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
    // As an expression over the enum, this `when` must cover every LampZone, so a new zone fails
    // to compile until it gets a string here.
    LampZone.WHOLE -> stringResource(R.string.theming_lamp_area_whole_body)
    LampZone.FRONT -> stringResource(R.string.theming_lamp_area_front_body)
    LampZone.REAR -> stringResource(R.string.theming_lamp_area_rear_body)
}
