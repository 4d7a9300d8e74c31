package com.welriro.wolfos.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette

/** Ink alpha of a disabled chip. */
private const val DISABLED_ALPHA = 0.4f

private val PillShape = RoundedCornerShape(50)

/**
 * A status pill: [label] in [color] on a [fillColor] pill with a [borderColor] ring, led by a
 * [dotColor] dot when [showDot]; the dot fades in and out while [pulsing].
 */
@Composable
fun StatusPill(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    dotColor: Color = color,
    fillColor: Color = color.copy(alpha = 0.10f),
    borderColor: Color = color.copy(alpha = 0.24f),
    showDot: Boolean = true,
    pulsing: Boolean = false,
) {
    Row(
        modifier
            .clip(PillShape)
            .background(fillColor)
            .border(1.dp, borderColor, PillShape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showDot) {
            val dotAlpha = if (pulsing) {
                rememberInfiniteTransition(label = "statusPulse").animateFloat(
                    initialValue = 1f,
                    targetValue = 0.3f,
                    animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
                    label = "statusPulseAlpha",
                ).value
            } else {
                1f
            }
            Box(Modifier.size(7.dp).alpha(dotAlpha).clip(CircleShape).background(dotColor))
        }
        Text(
            label,
            color = color,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

/**
 * One row of mutually exclusive [options]; the [selected] one is filled with the accent.
 * Each segment is announced as a selectable tab.
 */
@Composable
fun <T> SegmentedGroup(
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    labelOf: @Composable (T) -> String,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val corner = LocalAppShapes.current.corner
    Row(
        modifier
            .clip(RoundedCornerShape(corner))
            .background(palette.inset)
            .border(1.dp, palette.ink.copy(alpha = 0.08f), RoundedCornerShape(corner))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        options.forEach { option ->
            val on = option == selected
            Text(
                labelOf(option),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(corner - 3.dp))
                    .background(if (on) palette.accent else Color.Transparent)
                    .selectable(selected = on, role = Role.Tab) { onSelect(option) }
                    .padding(horizontal = 10.dp, vertical = 9.dp),
                color = if (on) palette.onAccent else palette.ink2,
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A small upper-case caption above a group of rows. */
@Composable
fun SectionCaption(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier,
        color = LocalGlassPalette.current.ink3,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.2.sp,
    )
}

/** The title of a section of a screen. */
@Composable
fun SectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = LocalGlassPalette.current.ink,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * A glass chip with an [icon] and, when given, a [label]; without a label the icon carries
 * [contentDescription].
 */
@Composable
fun ActionChip(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    contentDescription: String? = label,
    enabled: Boolean = true,
) {
    val palette = LocalGlassPalette.current
    val ink = if (enabled) palette.ink else palette.ink.copy(alpha = DISABLED_ALPHA)
    Row(
        modifier
            .clip(PillShape)
            .background(palette.surface)
            .border(1.dp, palette.ink.copy(alpha = 0.12f), PillShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = if (label == null) 10.dp else 14.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = if (label == null) contentDescription else null, modifier = Modifier.size(18.dp), tint = ink)
        if (label != null) {
            Text(label, color = ink, style = MaterialTheme.typography.labelLarge, maxLines = 1)
        }
    }
}
