package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.data.ambience.AmbienceResult
import com.welriro.wolfos.ui.theme.localGlassPalette
import kotlin.math.roundToInt

/** A coloured dot and a caption describing the current ambience sync state. */
@Composable
private fun AmbienceStatus(state: AmbienceState, lampReady: Boolean, modifier: Modifier = Modifier) {
    val p = localGlassPalette.current
    // This `when` has no else branch, so every ambience result type must be listed here for it to
    // compile.
    val (tone, text) = when (state) {
        // While idle, the caption depends only on whether the lamp is ready.
        AmbienceState.Idle -> if (lampReady) p.ink3 to stringResource(R.string.theming_ambience_ready)
        else p.ink4 to stringResource(R.string.theming_ambience_unknown)
        AmbienceState.Syncing -> p.ink3 to stringResource(R.string.theming_ambience_syncing)
        is AmbienceState.Done -> when (val r = state.result) {
            is AmbienceResult.Synced ->
                p.ok to stringResource(R.string.theming_ambience_synced)
            AmbienceResult.NotConnected ->
                p.warn to stringResource(R.string.theming_ambience_not_connected)
            AmbienceResult.Unsupported ->
                p.ink4 to stringResource(R.string.theming_ambience_unsupported)
            is AmbienceResult.Refused ->
                p.crit to stringResource(R.string.theming_ambience_refused, r.detail)
        }
    }
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(tone))
        Text(
            text, Modifier.padding(start = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** Maps a pixel on the track to a step in 1..127, clamping positions outside the track. */
private fun stepAt(x: Float, width: Int): Int {
    // A zero or negative width would make the division meaningless, so it falls back to the first
    // step.
    val fraction = if (width > 0) (x / width).coerceIn(0f, 1f) else 0f
    // Spreads the clamped fraction over 126 steps, then shifts up by one, so the result always
    // stays in 1..127. For example, x = 100 on a 200 px track gives 0.5, which becomes 63 and then
    // step 64. A position left of the track gives step 1, and one past its end gives 127.
    return (126f * fraction).roundToInt() + 1
}
