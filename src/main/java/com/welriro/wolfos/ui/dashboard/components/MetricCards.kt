package com.welriro.wolfos.ui.dashboard.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.welriro.wolfos.core.model.CarMetricLevel
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette

// Dashboard tile primitives: flat glass surfaces, hairline borders and mono-tagged labels.

@Composable
fun CarMetricLevel.statusColor(): Color {
    // The exhaustive when means a new CarMetricLevel won't compile until it is given a colour
    // here. It reads a composition local, so it can only be called from a composable.
    val wolf = LocalGlassPalette.current
    return when (this) {
        CarMetricLevel.NORMAL -> wolf.ink2
        CarMetricLevel.WARNING -> wolf.warn
        CarMetricLevel.CRITICAL -> wolf.crit
    }
}

// A missing reading renders as an em dash.
private const val NO_VALUE = "—" // em dash

/**
 * All three tiles share this floor so tiles of different kinds line up when placed side by side.
 */
private val TILE_MIN_HEIGHT = 112.dp

/**
 * One tile for a reading: an icon + mono tag row on top, the value in the mono
 * face below it, and a thin progress bar at the foot when [progress] is known.
 * Values without digits use a smaller word size. The icon and tag tint by [level].
 *
 * A null [value] is genuinely-no-data and renders "—" in ink-4.
 */
@Composable
fun MetricTile(
    icon: ImageVector,
    label: String,
    value: String?,
    unit: String?,
    progress: Float?,
    modifier: Modifier = Modifier,
    level: CarMetricLevel = CarMetricLevel.NORMAL,
    detail: String? = null,
) {
    val wolf = LocalGlassPalette.current
    val shapes = LocalAppShapes.current
    val hasValue = value != null
    // The size depends on digits alone, so "OPEN" gets the 19 sp word size while "12.4" or "3 km"
    // keep shapes.metricFontSize.
    val valueStyle = MaterialTheme.typography.headlineMedium.copy(
        fontWeight = FontWeight.SemiBold,
        fontFamily = monoFamily,
        fontFeatureSettings = "tnum",
        letterSpacing = (-0.03).em,
        // Values without any digit use the smaller word size instead of the token metric size.
        fontSize = if (value != null && value.none(Char::isDigit)) WORD_VALUE_FONT_SIZE else shapes.metricFontSize,
    )
    // A missing value forces ink-4 whatever the level, so a tile with no data never shows a
    // warning or critical tint.
    val levelColor = if (hasValue) level.statusColor() else wolf.ink4

    Column(
        modifier = modifier
            .heightIn(min = TILE_MIN_HEIGHT)
            .clip(RoundedCornerShape(shapes.corner))
            .background(wolf.surface)
            .border(
                1.dp,
                if (hasValue && level != CarMetricLevel.NORMAL) {
                    levelColor.copy(alpha = 0.24f)
                } else {
                    wolf.ink.copy(alpha = 0.08f)
                },
                RoundedCornerShape(shapes.corner),
            )
            .padding(shapes.cardPad),
    ) {
        // Icon + mono tag, tinted by status.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon is decorative and the tag beside it carries the meaning, so it has no
            // content description.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.height(15.dp),
                tint = levelColor,
            )
            Text(
                text = label.uppercase(),
                style = monoTag.copy(color = levelColor),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // The value with an optional unit and detail.
        Row(
            modifier = Modifier.padding(top = 9.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Capped at two lines and ellipsized so a long word can't grow the tile.
            Text(
                text = value ?: NO_VALUE,
                style = valueStyle.copy(color = if (hasValue) wolf.ink else wolf.ink4),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2, // let a long word wrap rather than clip
            )
            // The unit and detail are dropped when there is no value, so the em dash never sits
            // beside a stray unit.
            if (unit != null && hasValue) {
                Text(
                    text = unit,
                    modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.bodySmall.copy(color = wolf.ink3, fontSize = 11.5.sp),
                )
            }
            if (detail != null && hasValue) {
                Text(
                    text = detail,
                    modifier = Modifier.padding(start = 10.dp, bottom = 2.dp),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = wolf.ink3,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = monoFamily,
                        fontFeatureSettings = "tnum",
                    ),
                    maxLines = 1,
                )
            }
        }
        // Thin progress bar pushed to the tile's foot, shown only when both a value
        // and [progress] are known.
        Spacer(Modifier.weight(1f))
        // The bar needs both a value and a progress, so a tile with no data shows no stale fill.
        if (progress != null && hasValue) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp)
                    .height(3.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(wolf.ink.copy(alpha = 0.08f)),
            ) {
                // The fill fraction is clamped to 0..1, so 1.4 draws a full bar and -0.2 draws an
                // empty one. NORMAL fills with the accent and other levels with their status
                // colour.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp))
                        .background(if (level == CarMetricLevel.NORMAL) wolf.accent else levelColor),
                )
            }
        }
    }
}

/**
 * This size is shared by MetricTile's digit-free values and SwitchTile's state word, so both kinds
 * of word read the same.
 */
private val WORD_VALUE_FONT_SIZE = 19.sp

/**
 * Switch tile: an icon + mono tag row, the current [stateText] as a word with a
 * [Switch] right-aligned, and an optional caption at the foot. A null [checked]
 * means the state is unknown — the tile greys out and the switch is locked, as
 * it also is while [busy].
 */
@Composable
fun SwitchTile(
    icon: ImageVector,
    label: String,
    checked: Boolean?,
    stateText: String?,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    busy: Boolean = false,
    caption: String? = null,
) {
    val wolf = LocalGlassPalette.current
    val shapes = LocalAppShapes.current
    // On is ok-coloured, off is ink-2, and unknown greys to ink-4, matching the greyed state word.
    val stateColor = when {
        checked == true -> wolf.ok
        checked == null -> wolf.ink4
        else -> wolf.ink2
    }
    // No explicit colors: the Switch uses SwitchDefaults from the colorScheme.
    Column(
        modifier = modifier
            .heightIn(min = TILE_MIN_HEIGHT)
            .clip(RoundedCornerShape(shapes.corner))
            .background(wolf.surface)
            .border(1.dp, wolf.ink.copy(alpha = 0.08f), RoundedCornerShape(shapes.corner))
            .padding(shapes.cardPad),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.height(15.dp), tint = stateColor)
            Text(text = label.uppercase(), style = monoTag.copy(color = stateColor), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Same mono face as MetricTile's value.
            Text(
                text = stateText ?: NO_VALUE,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium.copy(
                    fontSize = WORD_VALUE_FONT_SIZE,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = monoFamily,
                    color = if (checked == null) wolf.ink4 else wolf.ink,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // An unknown state shows as off but is locked along with busy. A disabled Switch
            // doesn't call onCheckedChange, so no toggle can be sent from an unknown or pending
            // state.
            Switch(checked = checked == true, onCheckedChange = onCheckedChange, enabled = checked != null && !busy)
        }
        // The weighted spacer takes the space left inside the minimum height and pushes the
        // caption to the foot.
        Spacer(Modifier.weight(1f))
        if (caption != null) {
            Text(text = caption, style = MaterialTheme.typography.bodySmall.copy(color = wolf.ink4), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}

/**
 * Action tile: an icon + mono tag row, then a full-width action button at the
 * foot and an optional [caption]. A disabled tile also dims its tag; [danger]
 * tints the button in the critical colour.
 */
@Composable
fun ActionTile(
    icon: ImageVector,
    label: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    caption: String? = null,
) {
    val wolf = LocalGlassPalette.current
    val shapes = LocalAppShapes.current
    // A disabled tile dims its icon and tag to ink-4 along with the button's own disabled look.
    val tone = if (enabled) wolf.ink2 else wolf.ink4
    Column(
        modifier = modifier
            .heightIn(min = TILE_MIN_HEIGHT)
            .clip(RoundedCornerShape(shapes.corner))
            .background(wolf.surface)
            .border(1.dp, wolf.ink.copy(alpha = 0.08f), RoundedCornerShape(shapes.corner))
            .padding(shapes.cardPad),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.height(15.dp), tint = tone)
            Text(text = label.uppercase(), style = monoTag.copy(color = tone), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        // The weighted spacer pushes the button to the foot, so buttons line up across tiles of
        // equal height.
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            enabled = enabled,
            colors = if (danger) {
                // The danger button uses onError for content to stay legible on the critical fill.
                // Other buttons keep the theme defaults.
                ButtonDefaults.buttonColors(containerColor = wolf.crit, contentColor = MaterialTheme.colorScheme.onError)
            } else {
                ButtonDefaults.buttonColors()
            },
        ) {
            Text(text = action, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
        if (caption != null) {
            Text(text = caption, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall.copy(color = wolf.ink4), overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
