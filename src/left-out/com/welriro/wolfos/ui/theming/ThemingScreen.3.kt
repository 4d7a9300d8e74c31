package com.welriro.wolfos.ui.theming

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NightlightRound
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.components.SectionHeader
import com.welriro.wolfos.ui.components.StackAction

@Composable
private fun BoxScope.ThemingScreenContent(
    values: PaddingValues,
    wide: Boolean,
    dynamicPickers: @Composable (Modifier) -> Unit,
    lampPanel: @Composable (Modifier) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(values),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SectionHeader(stringResource(R.string.theming_palette_title))
        GlassCard(Modifier.fillMaxWidth()) { ThemingCardContent(wide, dynamicPickers, lampPanel) }
    }
}

// Side by side on wide layouts, stacked with a divider otherwise.
@Composable
private fun ColumnScope.ThemingCardContent(
    wide: Boolean,
    dynamicPickers: @Composable (Modifier) -> Unit,
    lampPanel: @Composable (Modifier) -> Unit,
) {
    if (wide) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Weights 1.4 to 1 give the pickers about 58% of the width left after the 24dp gap;
            // for example, 624dp of row gives 350dp and 250dp.
            dynamicPickers(Modifier.weight(1.4f))
            lampPanel(Modifier.weight(1f))
        }
    } else {
        dynamicPickers(Modifier.fillMaxWidth())
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 20.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
        )
        lampPanel(Modifier.fillMaxWidth())
    }
}
