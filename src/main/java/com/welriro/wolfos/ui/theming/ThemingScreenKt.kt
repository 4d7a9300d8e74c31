package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.core.model.AmbientLampState
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.ui.theme.localGlassPalette
import com.welriro.wolfos.ui.util.label

private val SWATCH_WIDTH = 132.dp
private val SWATCH_HEIGHT = 64.dp

// lamp-setting lambdas
private fun musicSyncToggle(
    vm: ThemingViewModel,
    lamp: AmbientLampState,
): () -> Unit =
    { vm.setLampMusicSync(!(lamp.musicSync ?: false)) }

/**
 * Null nightDimming counts as off, so the first tap turns it on. The lambda reads the lamp passed
 * in when it was built, so it must be rebuilt when that state changes.
 */
private fun nightDimmingToggle(
    vm: ThemingViewModel,
    lamp: AmbientLampState,
): () -> Unit =
    { vm.setLampNightDimming(!(lamp.nightDimming ?: false)) }

// -- Building blocks ----------------------------------------------------------------------

@Composable
private fun PaletteSwatch(
    palette: ThemePalette,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val p = localGlassPalette.current
    // Clip comes before clickable so the ripple stays inside the rounded corners. Padding comes
    // after it, so the 10.dp margin is also tappable.
    Column(
        modifier =
            Modifier
                .width(SWATCH_WIDTH)
                .clip(RoundedCornerShape(16.dp))
                // Selected swatches get a thicker accent-coloured outline
                .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) palette.accent else p.ink.copy(alpha = 0.1f),
                    RoundedCornerShape(16.dp),
                )
                .clickable(onClick = onClick)
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The gradient runs from accent to accentDeep across the full preview box.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(SWATCH_HEIGHT)
                    .clip(RoundedCornerShape(11.dp))
                    .background(Brush.linearGradient(listOf(palette.accent, palette.accentDeep))),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Box(
                    modifier =
                        Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.92f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // The check has no content description. The label's SemiBold weight also marks
                    // the selected swatch.
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = null,
                        tint = palette.accentDeep,
                        modifier = Modifier.size(17.dp),
                    )
                }
            }
        }
        // With a fixed 132.dp width and 10.dp padding on each side, the label gets 112.dp. One
        // line keeps every swatch the same height, and longer names are cut off.
        Text(
            palette.label(),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}
