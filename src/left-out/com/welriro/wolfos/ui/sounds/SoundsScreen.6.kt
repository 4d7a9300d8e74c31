package com.welriro.wolfos.ui.sounds

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.theme.LocalGlassPalette

/** Full-width glass card holding the outside speakers. */
@Composable
private fun OutsideSpeakerCard(state: SoundsUiState) {
    val palette = LocalGlassPalette.current
    GlassCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                stringResource(R.string.sounds_outside_speakers),
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = palette.textSecondary,
                letterSpacing = 2.sp,
            )
            // Clip comes before drawBehind, so whatever Honeycomb draws is cut to the 24dp
            // corners. Padding comes last, so that drawing fills the padded area behind both
            // speakers.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(24.dp))
                    .border(1.dp, palette.combChip.copy(alpha = 0.12f), RoundedCornerShape(24.dp))
                    .drawBehind { Honeycomb(size) }
                    .padding(horizontal = 38.dp, vertical = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(28.dp),
            ) {
                // Row order sets placement: doorControl sits on the left and horn on the right,
                // matching the left flag passed to each.
                OutsideSpeaker(state.doorControl, left = true)
                OutsideSpeaker(state.horn, left = false)
            }
        }
    }
}
