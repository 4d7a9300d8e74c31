package com.welriro.wolfos.ui.sounds

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.data.sound.SpeakerRoute
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.theme.LocalGlassPalette

@Composable
private fun TalkLevel(model: SoundsViewModel) {
    val palette = LocalGlassPalette.current
    val viewModel = model
    // Collection pauses while the lifecycle is below STARTED, so the meter stops updating when the
    // screen is not visible.
    val level by viewModel.talkLevel.collectAsStateWithLifecycle()

    // Curve the level (sqrt) so low values fill more of the meter.
    val animated by animateFloatAsState(
        targetValue = kotlin.math.sqrt(level).coerceIn(0f, 1f),
        animationSpec = tween(durationMillis = 80),
        label = "talkLevel",
    )
    // The track is tinted ink at 10% alpha. The inner box draws the accent fill on top.
    Box(
        modifier = Modifier.fillMaxWidth().height(8.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(palette.ink.copy(alpha = 0.10f)),
    ) {
        // A level of 0.25 fills half the track, because sqrt(0.25) = 0.5. Levels above 1 are
        // clamped to a full bar, and the 80 ms tween smooths jumps between samples.
        Box(
            modifier = Modifier.fillMaxHeight().fillMaxWidth(animated)
                .background(palette.accent),
        )
    }
}

@Composable
private fun BoardCard(
    state: SoundsUiState,
    onPlay: (BoardSound) -> Unit,
    onRemove: (BoardSound.Custom) -> Unit,
    onAdd: () -> Unit,
    onRoute: (SpeakerRoute) -> Unit,
    onVolume: (Int) -> Unit,
    onStopAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    GlassCard(
        modifier = modifier,
    ) {
        // The card's own content scope is passed through as the last argument.
        boardCardContent(palette, state, onPlay, onRemove, onAdd, onRoute, onVolume, onStopAll, this)
    }
}
