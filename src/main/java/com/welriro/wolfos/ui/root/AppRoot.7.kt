package com.welriro.wolfos.ui.root

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette

// Height of the gradient shade band drawn along the rail edge.
private val RAIL_EDGE_SHADE = 22.dp

// Rail item "locked" badge: a small accent circle top-right of the icon with
// an onAccent lock glyph inside it.
private val RAIL_LOCK_BADGE = 14.dp
/**
 * A 9dp glyph in the 14dp badge leaves a 2.5dp margin on each side.
 */
private val RAIL_LOCK_ICON = 9.dp

/**
 * Edge shade over the rail: a soft vertical gradient (opaque → see-through,
 * reversed when not [fromTop]), no blur. [depth] is applied as a plain alpha;
 * nothing is drawn at (near) zero depth. Drawn only — touches pass through.
 */
@Composable
private fun RailEdgeShade(depth: Float, fromTop: Boolean, modifier: Modifier = Modifier) {
    // Below 1% alpha the shade would not be visible, so nothing is composed.
    if (depth <= 0.01f) return
    // Gradient stops come from the rail surface colour.
    val p = LocalGlassPalette.current
    // The opaque end faces the rail edge. Reversing the stops for the bottom shade puts 0.96 at
    // the bottom and 0 toward the content.
    val stops = listOf(p.rail.copy(alpha = 0.96f), p.rail.copy(alpha = 0.64f), p.rail.copy(alpha = 0f))
    Box(
        modifier
            .fillMaxWidth()
            .height(RAIL_EDGE_SHADE)
            .alpha(depth)
            .background(Brush.verticalGradient(if (fromTop) stops else stops.reversed())),
    )
}

/**
 * One navigation entry in the rail: icon above label, with an accent pill only when active and an
 * optional lock badge. The height is a minimum, so a two-line label can make the item taller.
 */
@Composable
private fun RailItem(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    locked: Boolean = false,
) {
    val shapes = LocalAppShapes.current
    val p = LocalGlassPalette.current
    // Active nav pill: accent at 13%, border at 34%. Resting nav items are
    // transparent: only selection gets a shape.
    val bg = if (active) p.accent.copy(alpha = 0.13f) else Color.Transparent
    val border = if (active) p.accent.copy(alpha = 0.34f) else Color.Transparent
    val ink = if (active) p.accentInk else MaterialTheme.colorScheme.onSurfaceVariant
    // Clip comes before clickable so the ripple stays inside the rounded pill. Padding comes after
    // it, so the padded area also takes taps.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = shapes.navItemHeight)
            .clip(RoundedCornerShape(13.dp))
            .border(1.dp, border, RoundedCornerShape(13.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The offset moves the badge 6dp right and 4dp up past the icon corner. Offset does not
        // change measured size, so the overhang does not widen the item.
        Box(contentAlignment = Alignment.TopStart) {
            // No description here, because the label text beside it already names the item.
            Icon(icon, contentDescription = null, tint = ink)
            if (locked) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 6.dp, y = (-4).dp)
                        .size(RAIL_LOCK_BADGE)
                        .clip(CircleShape)
                        .background(p.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    // The lock is described so screen readers announce the locked state.
                    Icon(
                        Icons.Rounded.Lock,
                        contentDescription = stringResource(R.string.feature_locked_cd),
                        modifier = Modifier.size(RAIL_LOCK_ICON),
                        tint = p.onAccent,
                    )
                }
            }
        }
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = ink,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
