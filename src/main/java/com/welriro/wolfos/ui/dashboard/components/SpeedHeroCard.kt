/*
 * Draws the dashboard speed card as one Compose column with a header row of the speed label and
 * gear pills, a large speed readout with its unit and an optional odometer, and a bar chart of
 * recent samples at the bottom. Colours come from LocalGlassPalette, corner radius and padding
 * from LocalAppShapes, and LocalUiMode picks the smaller or larger speed type. SpeedHeroCard lays
 * everything out, gives each gear to GearPill and the sample list to SpeedHistoryChart, and holds
 * no state between recompositions. The chart and its caption appear only when history is
 * non-empty.
 */
package com.welriro.wolfos.ui.dashboard.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.Gear
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode
import kotlin.math.max

/**
 * Lowest fraction of chart height a bar may take, so a zero or tiny sample still shows as a
 * sliver; a value of 0 becomes 0.03 instead of an invisible bar.
 */
private const val MIN_BAR = 0.03f
/**
 * How many of the newest samples are drawn in solid accent; every older bar uses a faded alpha
 * instead.
 */
private const val RECENT_SAMPLES = 4

/**
 * Shown in place of the speed when speed is null, drawn in the dimmer ink4 colour.
 */
private const val NO_VALUE = "—"
private const val SPEED_UNIT = "km/h"

/**
 * The smart-cluster hero. A gradient surface with the big mono speed, the P/R/N/D gear
 * selector, and a speed history chart at the bottom. Colour via the glass palette.
 *
 * @param speed current speed display string, or `null` when no signal (`—`).
 * @param gear the current drive gear, or `null` when unknown (no gear pill is highlighted).
 * @param history recent speed samples, oldest → newest.
 * @param historySeconds the analytics window length in seconds, shown as the chart caption.
 */
@Composable
fun SpeedHeroCard(
    speed: String?,
    gear: Gear?,
    history: List<Double>,
    historySeconds: Int,
    modifier: Modifier = Modifier,
    odometer: String? = null,
    odometerUnit: String? = null,
) {
    val palette = LocalGlassPalette.current
    val shapes = LocalAppShapes.current
    // The Professional speed hero is smaller than the Essential one.
    val isPro = LocalUiMode.current == UiMode.PROFESSIONAL
    // In both modes the line height is 4sp less than the font size (60/56 and 72/68).
    val speedSize = if (isPro) 60.sp else 72.sp
    val speedLineHeight = if (isPro) 56.sp else 68.sp

    // Clipping comes before the background so the gradient follows the rounded corners, and the
    // border reuses the same shape; Offset.Infinite as the gradient end runs it diagonally to the
    // card's bottom-right corner whatever its size.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(shapes.corner))
            .background(Brush.linearGradient(listOf(palette.hero1, palette.hero2), start = Offset.Zero, end = Offset.Infinite))
            .border(1.dp, palette.ink.copy(alpha = 0.09f), RoundedCornerShape(shapes.corner))
            .padding(shapes.cardPad),
    ) {
        // Compact header: label + gear pills on one row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(stringResource(R.string.dash_metric_speed).uppercase(), style = monoLabel.copy(color = palette.ink3))
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // One pill per gear in enum declaration order; at most one is active, and when
                // gear is null none is, because no entry equals null.
                Gear.entries.forEach { g ->
                    GearPill(gear = g, active = g == gear)
                }
            }
        }

        // The giant speed + its unit, with the odometer beside it on the same row, pushed to
        // the right.
        Row(
            modifier = Modifier.padding(top = 6.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Tabular figures ("tnum") keep every digit the same width, so the number does not
            // shift sideways as the speed changes.
            Text(
                text = speed ?: NO_VALUE,
                style = MaterialTheme.typography.displayLarge.copy(
                    color = if (speed != null) palette.ink else palette.ink4,
                    fontSize = speedSize,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = monoFamily,
                    fontFeatureSettings = "tnum",
                    letterSpacing = (-0.04).em,
                    lineHeight = speedLineHeight,
                ),
            )
            Text(
                text = SPEED_UNIT,
                style = MaterialTheme.typography.bodyLarge.copy(color = palette.ink3),
                modifier = Modifier.padding(start = 10.dp, bottom = 8.dp),
            )
            // Odometer, text-only, right-aligned on the same row.
            if (odometer != null) {
                // The weighted spacer takes all leftover row width, pushing the odometer column to
                // the right edge; it is only added when there is an odometer to show.
                Spacer(Modifier.weight(1f))
                Column(
                    modifier = Modifier.padding(bottom = 8.dp),
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        stringResource(R.string.dash_metric_odometer).uppercase(),
                        style = monoLabel.copy(color = palette.ink3),
                    )
                    Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        Text(
                            text = odometer,
                            style = MaterialTheme.typography.headlineSmall.copy(
                                color = palette.ink2,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = monoFamily,
                                fontFeatureSettings = "tnum",
                            ),
                        )
                        // A null or empty unit is skipped entirely, so no 5dp start padding is
                        // left behind the odometer value.
                        if (!odometerUnit.isNullOrEmpty()) {
                            Text(
                                odometerUnit,
                                style = MaterialTheme.typography.bodySmall.copy(color = palette.ink3),
                                modifier = Modifier.padding(start = 5.dp, bottom = 3.dp),
                            )
                        }
                    }
                }
            }
        }

        // Takes any extra height the caller's modifier gives the card, keeping the chart pinned to
        // the bottom.
        Spacer(Modifier.weight(1f))

        // Speed history chart + its window caption.
        if (history.isNotEmpty()) {
            // Only reached with at least one sample, which SpeedHistoryChart needs because it
            // calls max() on the list.
            SpeedHistoryChart(history)
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // The left caption formats historySeconds into its string resource; the right one
                // labels the newest, right-hand end of the chart.
                Text(stringResource(R.string.dash_speed_window, historySeconds), style = monoLabel.copy(color = palette.ink4))
                Text(stringResource(R.string.dash_speed_now), style = monoLabel.copy(color = palette.ink4), textAlign = TextAlign.End)
            }
        }
    }
}

/**
 * A 26dp rounded square showing the gear glyph: accent fill with onAccent text when active,
 * otherwise a faint ink fill with ink4 text.
 */
@Composable
private fun GearPill(gear: Gear, active: Boolean) {
    val palette = LocalGlassPalette.current
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) palette.accent else palette.ink.copy(alpha = 0.05f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            gear.glyph,
            style = MaterialTheme.typography.labelLarge.copy(
                color = if (active) palette.onAccent else palette.ink4,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = monoFamily,
            ),
        )
    }
}

@Composable
private fun SpeedHistoryChart(history: List<Double>) {
    val palette = LocalGlassPalette.current
    // The peak is at least 1.0 so bars never divide by zero; for history [0, 0.5] the peak is 1.0,
    // giving bar fractions 0.03 (clamped) and 0.5.
    val peak = max(history.max(), 1.0)
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).padding(top = 16.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Each bar gets an equal share of the width through weight(1f), with 2dp gaps, and a
        // height of value/peak clamped to MIN_BAR..1; with peak 80 a sample of 20 fills 0.25 of
        // the height, and negative values clamp to MIN_BAR.
        history.forEachIndexed { i, value ->
            val recent = i >= history.size - RECENT_SAMPLES
            // Alpha grows linearly from 0.18 at the oldest bar towards 0.60, so older bars fade
            // out; with 10 samples, index 5 gets 0.5 × 0.42 + 0.18 = 0.39.
            val fade = (i.toFloat() / history.size) * 0.42f + 0.18f
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(fraction = (value / peak).toFloat().coerceIn(MIN_BAR, 1f))
                    .clip(RoundedCornerShape(topStart = 2.dp, topEnd = 2.dp))
                    .background(if (recent) palette.accent else palette.accent.copy(alpha = fade)),
            )
        }
    }
}
