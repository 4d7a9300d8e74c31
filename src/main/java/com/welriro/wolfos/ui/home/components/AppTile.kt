/*
 * Draws one app tile for the home grid and the rounded icon inside it. AppTile reads the theme
 * palette, UI mode and haptics from composition locals, and picks fill and border colours from the
 * selection flag. As the tile is laid out, it stores its layout coordinates in remembered state,
 * so a long press can report the tile's rectangle on screen. AppIcon draws the app's bitmap when
 * there is one, or a tinted Android glyph when there is none. AppTileShape is the corner shape
 * that both the tile's clip and its border use.
 */
package com.welriro.wolfos.ui.home.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Android
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.theme.IBMPlexMono
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode
import com.welriro.wolfos.ui.util.label

/**
 * A single app tile: icon, label and, in professional mode, the app's category.
 *
 * [onLongClick], when set, is called on a long press with the tile's bounds on screen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AppTile(
    app: CarApp,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: ((anchor: Rect) -> Unit)? = null,
) {
    val palette = LocalGlassPalette.current
    val mode = LocalUiMode.current
    // Only PROFESSIONAL mode adds the category line below the label.
    val isPro = mode == UiMode.PROFESSIONAL
    val haptics = LocalHapticFeedback.current

    // A selected tile is tinted with the palette accent.
    val container =
        if (selected) {
            palette.accent.copy(alpha = 0.09f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        }
    // The selected border uses accent at 0.42 alpha, while the unselected one uses onSurface at
    // 0.07, so a selected outline stands out far more than its fill does.
    val border =
        if (selected) {
            palette.accent.copy(alpha = 0.42f)
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.07f)
        }

    // Where the tile sits on screen, captured as it's laid out.
    val bounds = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // With no callback, combinedClickable gets a null long-click action, so the tile only answers
    // plain clicks.
    val longClick: (() -> Unit)? =
        if (onLongClick == null) {
            null
        } else {
            // Keyed on haptics and onLongClick, so the lambda is rebuilt only when one of them
            // changes; bounds is read when the press happens, so a new layout needs no rebuild.
            remember(haptics, onLongClick) {
                {
                    // Before the first layout pass the coordinates are null, and a long press then
                    // does nothing, with no haptic feedback.
                    bounds.value?.let {
                        // Detached coordinates skip both the haptic buzz and the callback.
                        if (it.isAttached) {
                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                            // Builds the rectangle from the top-left corner on screen and the size
                            // in pixels, e.g. a tile at (100, 200) sized 180×200 gives Rect(100,
                            // 200, 280, 400).
                            onLongClick(Rect(it.positionOnScreen(), it.size.toSize()))
                        }
                    }
                }
            }
        }

    // onGloballyPositioned comes before padding, so the bounds cover the whole tile. clip comes
    // before background so the fill follows the rounded corners, and the 14dp padding is applied
    // last, so it sits inside the clickable area.
    Column(
        modifier =
            modifier
                .onGloballyPositioned { bounds.value = it }
                .clip(AppTileShape)
                .background(container)
                .border(1.dp, border, AppTileShape)
                .combinedClickable(onClick = onClick, onLongClick = longClick)
                .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // At 52dp, the icon's corner radius works out to 52 × 0.29 = 15.08dp.
        AppIcon(
            app = app,
            size = 52.dp,
            contentDescription = stringResource(R.string.cd_app_icon, app.label),
        )
        // Long labels stay on one line and end in an ellipsis.
        Text(
            text = app.label,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 10.dp),
        )
        if (isPro) {
            // The category label is uppercased and set in the mono font with 0.8sp letter spacing.
            Text(
                text = app.category.label().uppercase(),
                style =
                    MaterialTheme.typography.labelSmall.copy(
                        fontFamily = IBMPlexMono,
                        letterSpacing = 0.8.sp,
                    ),
                color = palette.ink3,
                maxLines = 1,
            )
        }
    }
}

/**
 * The clip and the border share this shape, so the outline lines up with the clipped fill.
 */
val AppTileShape = RoundedCornerShape(18.dp)

/** Corner radius as a fraction of the icon size. */
private const val IconCornerFraction = 0.29f

/**
 * The app's icon bitmap, clipped to a rounded square. When the app has no icon, a tinted Android
 * glyph on a light primary background stands in.
 */
@Composable
fun AppIcon(
    app: CarApp,
    size: Dp,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    // The radius scales with the icon size, so icons of any size keep the same proportions.
    val shape = RoundedCornerShape(size * IconCornerFraction)
    val icon = app.icon
    if (icon != null) {
        // ContentScale.Fit keeps the bitmap's aspect ratio inside the square, and Medium filtering
        // smooths scaling.
        Image(
            painter = BitmapPainter(icon, filterQuality = FilterQuality.Medium),
            contentDescription = contentDescription,
            modifier = modifier.size(size).clip(shape),
            contentScale = ContentScale.Fit,
        )
    } else {
        // Fallback when the app has no icon bitmap.
        Box(
            modifier =
                modifier
                    .size(size)
                    .clip(shape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph takes 54% of the box, e.g. 28.08dp in a 52dp icon, and keeps the same
            // content description as a bitmap icon.
            Icon(
                imageVector = Icons.Filled.Android,
                contentDescription = contentDescription,
                modifier = Modifier.size(size * 0.54f),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
