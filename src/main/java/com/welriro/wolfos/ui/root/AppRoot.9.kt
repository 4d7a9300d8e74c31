package com.welriro.wolfos.ui.root

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.theme.IBMPlexMono
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.label

@Composable
private fun HeaderClock(
    clockVisible: Boolean,
    dateVisible: Boolean,
    clockFormat: ClockFormat,
    dateFormat: DateDisplayFormat
) {
    // With both parts hidden, nothing is emitted, so no empty padded column is left in the header.
    if (!clockVisible && !dateVisible) return
    val p = LocalGlassPalette.current
    val clockStyle = MaterialTheme.typography.titleMedium.copy(fontFamily = IBMPlexMono)
    // The date uses a smaller style only when it sits under the clock.
    val dateStyle = if (clockVisible) {
        MaterialTheme.typography.labelSmall.copy(fontFamily = IBMPlexMono)
    } else {
        MaterialTheme.typography.titleMedium.copy(fontFamily = IBMPlexMono)
    }
    // Under the clock the date is muted as secondary text. Shown alone, it takes the clock's
    // color.
    val dateColor = if (clockVisible) p.ink3 else MaterialTheme.colorScheme.onSurface
    Column(
        modifier = Modifier.padding(start = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        if (clockVisible) {
            // The clock text is set up only while the clock is shown.
            val clockText by rememberClockText(clockFormat)
            Text(
                text = clockText,
                style = clockStyle,
                maxLines = 1,
            )
        }
        if (dateVisible) {
            val dateText by rememberDateText(dateFormat)
            Text(
                text = dateText,
                color = dateColor,
                style = dateStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Tapping the row or the switch gives the same single toggle call, so the caller must flip the
 * mode itself.
 */
@Composable
private fun HeaderModeSwitch(mode: UiMode, onToggle: () -> Unit) {
    // Every mode other than PROFESSIONAL shows the switch as off.
    val professional = mode == UiMode.PROFESSIONAL
    Row(
        modifier = Modifier
            .height(38.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .border(
                1.dp,
                MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f),
                RoundedCornerShape(11.dp),
            )
            .clickable(onClick = onToggle)
            .padding(start = 13.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label(mode),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodySmall,
        )
        // The 38dp row cannot fit the switch's default minimum touch size, so that minimum is
        // turned off here and the whole row serves as the tap target.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides Dp.Unspecified,
        ) {
            // The switch only toggles; the new checked value is ignored.
            val onToggleAsSwitchChange = remember(onToggle) { { _: Boolean -> onToggle() } }
            // The scale shrinks only the drawing. The switch still takes its full unscaled size in
            // the row's layout.
            Switch(
                checked = professional,
                onCheckedChange = onToggleAsSwitchChange,
                modifier = Modifier.scale(0.72f),
            )
        }
    }
}
