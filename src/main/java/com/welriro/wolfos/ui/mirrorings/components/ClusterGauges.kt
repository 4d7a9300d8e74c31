/*
 * Draws a dashboard overlay scaled to the height it is given: a card on the left with the speed,
 * its unit and a row of gear letters, and, when any are present, a card on the right with up to
 * four metric readouts set two to a row. Each size is a multiple of one hundredth of the available
 * height, so the whole cluster grows and shrinks together. Readings are found by metric in the car
 * status, and a metric that is not reported either gives way to a fallback metric or leaves the
 * speed showing a dash.
 */
package com.welriro.wolfos.ui.mirrorings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.times
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarStatus
import com.welriro.wolfos.core.model.Gear
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.core.model.VehicleReading
import com.welriro.wolfos.ui.dashboard.components.monoFamily
import com.welriro.wolfos.ui.theme.LocalGlassPalette

private val INK = Color.White

private val INK_DIM = Color.White.copy(alpha = 0.62f)

private val SCRIM = Color.Black.copy(alpha = 0.38f)

private const val SPEED_UNIT = "km/h"

private const val NO_VALUE = "—"

// How many readouts share one row of the right-hand panel.
private const val READOUTS_PER_ROW = 2

@Composable
fun ClusterGauges(
    status: CarStatus,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier.fillMaxSize()) {
        // Every spacing, corner and font size below is a multiple of this. For example, a 400 dp
        // tall area gives a 4 dp unit, so the speed figure is 26 × 4 = 104 dp high.
        val unit = maxHeight / 100f

        val speed = status.reading(VehicleMetric.SPEED)
        // Each slot takes the first metric in its chain that has a reading, so there are at most
        // four readouts. Fuel percent wins over fuel level, and total range wins over electric
        // range, which wins over fuel range. listOfNotNull drops any slot with no reading at all.
        val readouts = listOfNotNull(
            status.reading(VehicleMetric.EV_BATTERY_LEVEL),
            status.reading(VehicleMetric.FUEL_PERCENT)
                ?: status.reading(VehicleMetric.FUEL_LEVEL),
            status.reading(VehicleMetric.RANGE_REMAINING)
                ?: status.reading(VehicleMetric.ELEC_RANGE)
                ?: status.reading(VehicleMetric.FUEL_RANGE),
            status.reading(VehicleMetric.ODOMETER),
        )

        Panel(unit, Modifier.align(Alignment.CenterStart).padding(start = 7f * unit)) {
            Text(
                text = speed?.display ?: NO_VALUE,
                style = gaugeStyle(size = 26f * unit, weight = FontWeight.SemiBold),
            )
            // Falls back to km/h when the speed reading is missing or its unit is empty.
            Text(
                text = speed?.unit?.takeIf { it.isNotEmpty() } ?: SPEED_UNIT,
                style = gaugeStyle(size = 6f * unit, weight = FontWeight.Normal, color = INK_DIM),
            )
            Row(
                modifier = Modifier.padding(top = 4f * unit),
                horizontalArrangement = Arrangement.spacedBy(2f * unit),
            ) {
                // Every gear is drawn, and only the one equal to the current gear is highlighted.
                // If the status gear matches no entry, no glyph is highlighted.
                Gear.entries.forEach { gear ->
                    GearGlyph(gear = gear, active = gear == status.gear, unit = unit)
                }
            }
        }

        // The right card is left out entirely when there is nothing to show, so no empty scrim is
        // drawn.
        if (readouts.isNotEmpty()) {
            Panel(
                unit = unit,
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 7f * unit),
                horizontalAlignment = Alignment.End,
            ) {
                // Four readouts give two rows of two, and three readouts give a row of two and a
                // row of one. Only rows after the first get top padding, so the gap sits between
                // rows and not above the first.
                readouts.chunked(READOUTS_PER_ROW).forEachIndexed { index, row ->
                    Row(
                        modifier = if (index > 0) Modifier.padding(top = 4f * unit) else Modifier,
                        horizontalArrangement = Arrangement.spacedBy(7f * unit),
                    ) {
                        row.forEach { reading ->
                            Readout(
                                label = reading.metric.labelRes(),
                                reading = reading,
                                unit = unit,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** A translucent rounded card behind the figures. */
@Composable
private fun Panel(
    unit: Dp,
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    // The clip comes before the background so the scrim follows the rounded corners. The padding
    // comes after it, so the figures sit inside the card.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(4f * unit))
            .background(SCRIM)
            .padding(horizontal = 5f * unit, vertical = 4f * unit),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = horizontalAlignment,
    ) {
        content()
    }
}

/** One labelled dash metric with its value and, if present, its unit. */
@Composable
private fun Readout(
    label: Int,
    reading: VehicleReading,
    unit: Dp,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            text = stringResource(label).uppercase(),
            style = gaugeStyle(size = 4f * unit, weight = FontWeight.Medium, color = INK_DIM),
        )
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = reading.display,
                style = gaugeStyle(size = 11f * unit, weight = FontWeight.SemiBold),
            )
            // A reading with no unit shows only its value, and no gap is left.
            if (reading.unit.isNotEmpty()) {
                Text(
                    text = reading.unit,
                    modifier = Modifier.padding(start = 1.5f * unit, bottom = 1.2f * unit),
                    style = gaugeStyle(size = 5f * unit, weight = FontWeight.Normal, color = INK_DIM),
                )
            }
        }
    }
}

/** One gear letter, the engaged gear picked out in the accent colour. */
@Composable
private fun GearGlyph(gear: Gear, active: Boolean, unit: Dp) {
    val palette = LocalGlassPalette.current
    // A square nine units wide. The engaged gear is filled with the accent, while the other gears
    // get a faint white tint.
    Box(
        modifier = Modifier
            .size(9f * unit)
            .clip(RoundedCornerShape(2f * unit))
            .background(if (active) palette.accent else INK.copy(alpha = 0.08f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = gear.glyph,
            style = gaugeStyle(
                size = 5f * unit,
                weight = FontWeight.SemiBold,
                color = if (active) palette.onAccent else INK_DIM,
            ),
        )
    }
}

/**
 * Mono text with tabular figures (`tnum`); the line height is set equal
 * to the font size.
 */
@Composable
private fun gaugeStyle(size: Dp, weight: FontWeight, color: Color = INK): TextStyle {
    // Converts through the current density so that text set with the same unit lines up with the
    // boxes around it. The line height equals the font size, which keeps rows tight.
    val px = with(LocalDensity.current) { size.toSp() }
    return TextStyle(
        color = color,
        fontSize = px,
        fontWeight = weight,
        fontFamily = monoFamily,
        fontFeatureSettings = "tnum",
        lineHeight = px,
    )
}

/**
 * Returns the first reading for the metric, so a later duplicate is ignored. Gives null when the
 * metric is absent.
 */
private fun CarStatus.reading(metric: VehicleMetric): VehicleReading? =
    vehicleReadings.firstOrNull { it.metric == metric }

/**
 * Only the metrics that can reach a readout get their own label. RANGE_REMAINING, and any other
 * metric, falls to the generic range label.
 */
private fun VehicleMetric.labelRes(): Int = when (this) {
    VehicleMetric.EV_BATTERY_LEVEL -> R.string.dash_metric_battery
    VehicleMetric.FUEL_PERCENT -> R.string.dash_metric_fuel
    VehicleMetric.FUEL_LEVEL -> R.string.dash_metric_fuel_volume
    VehicleMetric.ELEC_RANGE -> R.string.dash_metric_elec_range
    VehicleMetric.FUEL_RANGE -> R.string.dash_metric_fuel_range
    VehicleMetric.ODOMETER -> R.string.dash_metric_odometer
    else -> R.string.dash_metric_range
}
