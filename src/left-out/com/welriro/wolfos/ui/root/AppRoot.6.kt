package com.welriro.wolfos.ui.root

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.components.ActionStackHandle

/** Gap below the action stack handle at the bottom of the navigation rail. */
private val RAIL_ACTION_MARGIN = 20.dp

/** A navigation rail tab: icon with an optional badge dot above a wrapping label. */
@Composable
private fun RailItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    hasBadge: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    // Selected reads as a circular LIFT, not a harsh solid square: a soft
    // tonal pill (primary at low alpha) with a lighter accent icon.
    val pillShape = CircleShape
    // The unselected pill keeps its padding and is only transparent, so the icon sits at the same
    // spot whether or not the tab is selected.
    val pillColor = if (selected) {
        scheme.primary.copy(alpha = 0.28f)
    } else {
        Color.Transparent
    }
    // Icon and label share this colour, so both switch together with selection.
    val itemColor = if (selected) scheme.primary.copy(alpha = 0.92f) else scheme.onSurfaceVariant
    // Wrap into MULTIPLE auto-sized rows (never an ellipsis) so the full name
    // shows no matter the tab name's length or the rail width. A uniform width
    // keeps every tab identical.
    Column(
        modifier = Modifier
            .size(width = RaptorMotion.BottomBarLabelSize.dp, height = 60.dp)
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the icon, badge and label into one Tab node. The click
                // has no indication, so the pill colour is the only visual feedback for selection.
                role = Role.Tab
                contentDescription = label
                stateDescription = if (selected) "Selected" else "Not selected"
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Centre the pill under the uniform-width container so every pill sits at
        // the same x no matter how wide any one label is.
        Box(contentAlignment = Alignment.Center) {
            Box(
                modifier = Modifier
                    .clip(pillShape)
                    .background(pillColor)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // No description here. The parent's merged semantics already announce the
                    // label once, and a second description would repeat it.
                    Icon(
                        icon,
                        contentDescription = null,
                        tint = itemColor,
                        modifier = Modifier.size(22.dp),
                    )
                    // Badge dot.
                    if (hasBadge) {
                        // The dot sits after the icon inside the pill's Row. A badged tab's pill
                        // is therefore 8 dp wider: a 3 dp gap plus the 5 dp dot.
                        // RoundedCornerShape(50) is 50 percent, which makes it a circle.
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(RoundedCornerShape(50))
                                .background(scheme.primary),
                        )
                    }
                }
            }
        }
        // The label fills the item's fixed width, so wrapping happens at that width and each line
        // is centred.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            color = itemColor,
            textAlign = TextAlign.Center,
            // Wrap rather than truncate: a tab's full name must never end in an
            // ellipsis, however long it is. Several short lines, centred, all
            // inside the item's width.
            maxLines = Int.MAX_VALUE,
            softWrap = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
