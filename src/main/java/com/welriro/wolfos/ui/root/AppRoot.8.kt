package com.welriro.wolfos.ui.root

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.AppLanguage
import com.welriro.wolfos.core.model.CarStatus
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.components.StatusPill
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.label

// Header bar of the root screen: telemetry on the left, then the mode switch,
// language button, connection pill and clock grouped at the end.
@Composable
private fun Header(
    uiMode: UiMode,
    onToggleDensity: () -> Unit,
    language: AppLanguage,
    onToggleLanguage: () -> Unit,
    accessState: AccessState,
    onReconnect: () -> Unit,
    carStatus: CarStatus,
    clockVisible: Boolean,
    dateVisible: Boolean,
    clockFormat: ClockFormat,
    dateFormat: DateDisplayFormat,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    // CONNECTING counts as not connected here, so it gets the neutral colours and the reconnect
    // tap like DISCONNECTED.
    val connected = accessState == AccessState.CONNECTED

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives telemetry only the width left after the trailing group is measured, so
        // the group stays pinned to the end edge and telemetry shrinks first on narrow screens.
        HeaderTelemetry(carStatus, Modifier.weight(1f).padding(end = 16.dp))
        // Grouping these in their own row keeps a fixed 9dp gap between them, independent of how
        // wide the telemetry is.
        Row(
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
        HeaderModeSwitch(uiMode = uiMode, onToggleDensity = onToggleDensity)
        HeaderPillButton(
            vector = Icons.Filled.Translate,
            label = language.label(),
            onClick = onToggleLanguage,
        )
        // Used as an expression, this when must cover every AccessState; a new state needs its own
        // label here before this compiles.
        val statusLabel = when (accessState) {
            AccessState.CONNECTED -> stringResource(R.string.connected_badge)
            AccessState.CONNECTING -> stringResource(R.string.connecting_badge)
            AccessState.DISCONNECTED -> stringResource(R.string.not_connected_badge)
        }
        // Only a disconnected or connecting pill is tappable, to trigger a reconnect.
        StatusPill(
            label = statusLabel,
            contentColor = if (connected) palette.ok else MaterialTheme.colorScheme.onSurfaceVariant,
            pulseColor = if (connected) palette.ok else MaterialTheme.colorScheme.onSurfaceVariant,
            backgroundColor = if (connected) palette.ok.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.40f),
            borderColor = if (connected) palette.ok.copy(alpha = 0.24f) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
            pulsing = false,
            modifier = if (connected) Modifier else Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onReconnect),
        )
        // Placed last so the clock sits at the trailing edge.
        HeaderClock(clockVisible, dateVisible, clockFormat, dateFormat)
        }
    }
}
