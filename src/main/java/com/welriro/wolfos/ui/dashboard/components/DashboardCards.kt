/*
 * Builds the dashboard's card container and the rows placed inside it, each drawn with colours
 * read from LocalGlassPalette at composition time. DashCard stacks its rows with a fixed gap under
 * an uppercase header. ValueRow picks a colour from a reading's level and passes the row to
 * RowLine, which prints the display text and any non-empty unit. StateRow, SwitchRow and RowLine
 * all start with Label, whose weighted text takes the spare width and pushes the value, state text
 * or switch to the right edge.
 */
package com.welriro.wolfos.ui.dashboard.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welriro.wolfos.core.model.VehicleReading
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.theme.LocalGlassPalette

/**
 * Vertical space between consecutive rows inside a DashCard.
 */
private val ROW_GAP = 10.dp
/**
 * Shown in place of the value whenever the reading is null.
 */
private const val NO_VALUE = "—"

/** A titled card: uppercase monospaced header, then the stacked rows. */
@Composable
fun DashCard(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val palette = LocalGlassPalette.current
    GlassCard(modifier = modifier) {
        Text(
            text = title.uppercase(),
            style = monoLabel.copy(color = palette.ink3),
            modifier = Modifier.padding(bottom = 12.dp)
        )
        // spacedBy adds ROW_GAP only between children, so there is no extra space above the first
        // row or below the last.
        Column(verticalArrangement = Arrangement.spacedBy(ROW_GAP)) { content() }
    }
}

/** A missing reading shows a dimmed em-dash; otherwise the value is tinted by its level. */
@Composable
fun ValueRow(label: String, reading: VehicleReading?, modifier: Modifier = Modifier) {
    // If reading is null, or its level is null, the value colour falls back to palette.ink4.
    val palette = LocalGlassPalette.current
    RowLine(
        label = label,
        reading = reading,
        valueColor = reading?.level?.statusColor() ?: palette.ink4,
        modifier = modifier
    )
}

/** A discrete state shown as text, with an optional icon in the given tint. */
@Composable
fun StateRow(
    label: String,
    value: String,
    tint: Color,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null
) {
    val palette = LocalGlassPalette.current
    // Label's weight(1f) takes all leftover width, so the value text sits at the right end and is
    // ellipsized to one line.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Label(label, icon, tint)
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium.copy(color = palette.ink2),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * A switch that reflects the vehicle's reported state (null = unknown → disabled); it is also disabled
 * while [busy]. A non-null [caption] is shown as a second dimmed line under the row.
 */
@Composable
fun SwitchRow(
    label: String,
    checked: Boolean?,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    busy: Boolean = false,
    caption: String? = null
) {
    val palette = LocalGlassPalette.current
    // Only a true state gets the ok tint; false and null (unknown) both use ink3.
    val tint = if (checked == true) palette.ok else palette.ink3
    Column(modifier = modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(label, icon, tint)
            // The switch never flips itself: it shows checked only when the caller's state is true
            // and reports taps through onCheckedChange. With checked = null it shows off and is
            // disabled; with checked = false and busy = true it is also disabled.
            Switch(
                checked = checked == true,
                onCheckedChange = onCheckedChange,
                enabled = checked != null && !busy
            )
        }
        // An empty caption still adds a line, because only null suppresses it.
        if (caption != null) {
            Text(
                text = caption,
                style = MaterialTheme.typography.bodySmall.copy(color = palette.ink4),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}

@Composable
private fun RowLine(
    label: String,
    reading: VehicleReading?,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    val palette = LocalGlassPalette.current
    // Bottom alignment lines up the 19sp value and the smaller unit text, and the unit's 2dp
    // bottom padding lifts it slightly.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
        Label(label, icon = null, tint = palette.ink3)
        // The tnum feature gives every digit the same width, so the value keeps its width as
        // digits change.
        Text(
            text = reading?.display ?: NO_VALUE,
            style = MaterialTheme.typography.titleMedium.copy(
                fontFamily = monoFamily,
                fontSize = 19.sp,
                fontWeight = FontWeight.Medium,
                fontFeatureSettings = "tnum",
                color = if (reading != null) valueColor else palette.ink4
            )
        )
        // Only emit a unit when there's a real one — never a bare string (covers "").
        reading?.unit?.takeIf { it.isNotEmpty() }?.let {
            // Placed after the value with a 4dp gap.
            Text(
                text = it,
                style = MaterialTheme.typography.bodySmall.copy(color = palette.ink3),
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp)
            )
        }
    }
}

/** Optional leading glyph in [tint] + the ink3 label filling the remaining width of the row. */
@Composable
private fun RowScope.Label(label: String, icon: ImageVector?, tint: Color) {
    val palette = LocalGlassPalette.current
    // The icon has no content description, so accessibility services read only the label text next
    // to it.
    if (icon != null) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = tint,
            modifier = Modifier.size(16.dp).padding(end = 1.dp)
        )
    }
    // The 8dp start gap is added only when an icon precedes the label. weight is available only
    // inside a RowScope, which is why Label is a RowScope extension.
    Text(
        text = label,
        style = MaterialTheme.typography.bodyMedium.copy(color = palette.ink3),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(start = if (icon != null) 8.dp else 0.dp).weight(1f)
    )
}
