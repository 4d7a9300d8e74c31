package com.welriro.wolfos.ui.root

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarStatus
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.core.model.VehicleReading
import com.welriro.wolfos.ui.dashboard.components.monoFamily
import com.welriro.wolfos.ui.dashboard.components.monoLabel
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode

/**
 * The condensed live-telemetry row: reserve (fuel / battery / range), outside
 * temperature, gear and current speed.
 *
 * Reserve reads the car's energy readings. Fuel and battery segments show the
 * remaining range and the level; when neither exists, the single aggregated
 * range is shown unlabeled. Segments render only when their data exists, so a
 * car that surfaces none renders a sparse (or absent) row.
 */
@Composable
fun HeaderTelemetry(
    status: CarStatus,
    modifier: Modifier = Modifier,
) {
    val palette = LocalGlassPalette.current
    val mode = LocalUiMode.current
    // Only PROFESSIONAL mode counts as technical; every other mode gets the percent-only reserve
    // readout when a level exists.
    val technical = mode == UiMode.PROFESSIONAL

    // associateBy keeps the last reading when a metric appears more than once, so duplicates never
    // produce a second segment.
    val readings = status.vehicleReadings.associateBy { it.metric }
    val speed = readings[VehicleMetric.SPEED]
    val outsideTemp = readings[VehicleMetric.OUTSIDE_TEMP]
    // Fuel comes before battery, so a hybrid reads in that order. The aggregated range is used
    // only when both are null, and its reserveOf default shows the range.
    val reserves = listOfNotNull(
        reserveOf(
            labelRes = R.string.dash_metric_fuel,
            range = readings[VehicleMetric.FUEL_RANGE],
            percent = readings[VehicleMetric.FUEL_PERCENT],
            professional = technical,
        ),
        reserveOf(
            labelRes = R.string.dash_metric_battery,
            range = readings[VehicleMetric.ELEC_RANGE],
            percent = readings[VehicleMetric.EV_BATTERY_LEVEL],
            professional = technical,
        ),
    ).ifEmpty {
        // Single aggregated range — unlabeled.
        listOfNotNull(
            reserveOf(
                labelRes = null,
                range = readings[VehicleMetric.RANGE_REMAINING],
            ),
        )
    }

    // With none of this data, render nothing rather than leaving an empty row.
    if (reserves.isEmpty() && outsideTemp == null && speed == null && status.gear == null) return

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (reserves.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One heading covers all segments rather than one per segment.
                Text(
                    stringResource(R.string.dash_metric_range).uppercase(),
                    style = monoLabel.copy(color = palette.ink3),
                    maxLines = 1,
                )
                // A dot goes before every segment except the first, e.g. "RANGE  Fuel 185 mi / 60%
                // · Battery 40 mi / 80%".
                reserves.forEachIndexed { i, reserve ->
                    if (i > 0) Text("·", style = MaterialTheme.typography.bodySmall.copy(color = palette.ink4))
                    Reserve(reserve)
                }
            }
        }
        if (outsideTemp != null) OutsideTemperature(outsideTemp)
        status.gear?.let { GearBadge(it) }
        // Current speed: tabular figure with the unit at caption size,
        // bottom-aligned so the pair reads as one number.
        speed?.let {
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Tabular figures keep digit widths fixed, so the row doesn't shift as the speed
                // changes.
                Text(
                    it.display,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = palette.ink,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = monoFamily,
                        fontFeatureSettings = "tnum",
                    ),
                    maxLines = 1,
                )
                // The extra 1dp lifts the unit slightly off the shared bottom edge.
                Text(
                    it.unit,
                    modifier = Modifier.padding(bottom = 1.dp),
                    style = MaterialTheme.typography.bodySmall.copy(color = palette.ink3),
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun Reserve(reserve: ReserveText) {
    val palette = LocalGlassPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        reserve.label?.let { label ->
            Text(
                label,
                style = MaterialTheme.typography.bodySmall.copy(color = palette.ink3),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            reserve.value,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = palette.ink,
                fontWeight = FontWeight.Medium,
                fontFamily = monoFamily,
                fontFeatureSettings = "tnum",
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Outside temperature: a thermostat icon at caption scale in the metadata ink,
 * next to the tabular figure at the reserve weight.
 */
@Composable
private fun OutsideTemperature(reading: VehicleReading) {
    val palette = LocalGlassPalette.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The description names the icon for accessibility, because the bare figure doesn't say
        // what it measures.
        Icon(
            Icons.Filled.Thermostat,
            contentDescription = stringResource(R.string.dash_metric_outside_temp),
            modifier = Modifier.size(16.dp),
            tint = palette.ink3,
        )
        // Figure and unit are joined with no space, unlike readout.
        Text(
            "${reading.display}${reading.unit}",
            style = MaterialTheme.typography.bodyMedium.copy(
                color = palette.ink,
                fontWeight = FontWeight.Medium,
                fontFamily = monoFamily,
                fontFeatureSettings = "tnum",
            ),
            maxLines = 1,
        )
    }
}

@Composable
private fun GearBadge(gear: com.welriro.wolfos.core.model.Gear) {
    val palette = LocalGlassPalette.current
    // The fixed 26dp square keeps the badge the same size whatever the glyph; the 12sp text is
    // sized to fit inside it.
    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(palette.accent),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            gear.glyph,
            style = MaterialTheme.typography.labelLarge.copy(
                color = palette.onAccent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = monoFamily,
            ),
        )
    }
}

/**
 * The label is null for the aggregated range, and Reserve then renders the value alone.
 */
private data class ReserveText(val label: String?, val value: String)

/**
 * Builds one reserve segment, or null when neither value has data. Professional
 * mode shows the remaining range and the level; otherwise only the level
 * (percent) is shown when it exists, falling back to the range.
 */
@Composable
private fun reserveOf(
    labelRes: Int?,
    range: VehicleReading?,
    percent: VehicleReading? = null,
    professional: Boolean = true,
): ReserveText? {
    /**
     * Outside professional mode, a present level hides the range. Otherwise both show, range
     * first, e.g. "185 mi / 60%".
     */
    val primary: List<String> = if (!professional && percent != null) {
        listOf(percent.readout())
    } else {
        listOfNotNull(range?.readout(), percent?.readout())
    }
    /**
     * Null when neither reading exists, so listOfNotNull drops the segment and the unlabeled
     * aggregated range can take over.
     */
    if (primary.isEmpty()) return null
    val label = labelRes?.let { stringResource(it) }
    /**
     * With only one reading there is nothing to join, so no separator appears, e.g. "60%" alone.
     */
    return ReserveText(label, primary.joinToString(VALUE_SEPARATOR))
}

/** A reading as drivers read it: "60%", "185 mi" — no doubled unit suffix. */
private fun VehicleReading.readout(): String =
    if (unit == PERCENT) "$display$unit" else "$display $unit".trim()

/**
 * Joins range and level inside one segment; segments themselves are split by a dot in the row.
 */
private const val VALUE_SEPARATOR = " / "
private const val PERCENT = "%"
private const val SEPARATOR = "·"
