package com.welriro.wolfos.ui.sounds

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.ui.theme.LocalGlassPalette

// Tile that shows one sound on the sounds board: its emoji and label, a highlight
// while it is playing, and a remove button when onRemove is given.
@Composable
private fun SoundTile(
    sound: BoardSound,
    playing: Boolean,
    onClick: () -> Unit,
    onRemove: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val p = LocalGlassPalette.current
    val shape = RoundedCornerShape(18.dp)
    // Clip comes before background and clickable so the fill and the press ripple both follow the
    // same 18dp rounded shape the border uses.
    Box(
        modifier = modifier
            .heightIn(min = 108.dp)
            .clip(shape)
            .background(if (playing) p.accent.copy(alpha = 0.18f) else p.ink.copy(alpha = 0.03f))
            .border(1.dp, if (playing) p.accent.copy(alpha = 0.6f) else p.ink.copy(alpha = 0.08f), shape)
            .clickable(onClick = onClick),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Custom sounds carry no emoji of their own, so they all share one fixed glyph.
            Text(
                text = when (sound) {
                    is BoardSound.BuiltIn -> sound.sound.emoji
                    is BoardSound.Custom -> "🎵"
                },
                fontSize = 30.sp,
            )
            // Capped at two lines so a long custom title ends in an ellipsis instead of stretching
            // the tile far past its 108dp minimum height.
            Text(
                text = when (sound) {
                    is BoardSound.BuiltIn -> stringResource(getLabelRes(sound.sound))
                    is BoardSound.Custom -> sound.title
                },
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = if (playing) p.accentInk else p.ink,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Drawn after the Column so the button sits above it in the TopEnd corner and takes taps
        // there instead of the tile's own click. With a null onRemove no button is shown.
        if (onRemove != null) {
            IconButton(
                onClick = onRemove,
                modifier = Modifier.align(Alignment.TopEnd).size(36.dp),
            ) {
                // The 18dp icon sits in a 36dp button, giving a larger touch area than the glyph.
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = stringResource(R.string.sounds_remove),
                    modifier = Modifier.size(18.dp),
                    tint = p.ink3,
                )
            }
        }
    }
}
