package com.welriro.wolfos.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette

/**
 * A glass pane: the [color] fill clipped to [shape], with a hairline [borderColor] outline.
 * By default it takes the palette's surface and the UI mode's corner.
 */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(LocalAppShapes.current.corner),
    color: Color = LocalGlassPalette.current.surface.copy(alpha = 0.72f),
    borderColor: Color = LocalGlassPalette.current.ink.copy(alpha = 0.08f),
    borderWidth: Dp = 1.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier
            .clip(shape)
            .background(color)
            .then(if (borderWidth > 0.dp) Modifier.border(borderWidth, borderColor, shape) else Modifier),
        content = content,
    )
}

/**
 * A [GlassSurface] that stacks its [content] in a column, padded by [contentPadding]
 * (the UI mode's card padding unless given).
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = LocalAppShapes.current.cardPad,
    cornerRadius: Dp = LocalAppShapes.current.corner,
    shape: Shape = RoundedCornerShape(cornerRadius),
    containerColor: Color = LocalGlassPalette.current.surface.copy(alpha = 0.72f),
    borderColor: Color = LocalGlassPalette.current.ink.copy(alpha = 0.08f),
    content: @Composable ColumnScope.() -> Unit,
) {
    GlassSurface(modifier, shape, containerColor, borderColor) {
        Column(Modifier.padding(contentPadding), content = content)
    }
}
