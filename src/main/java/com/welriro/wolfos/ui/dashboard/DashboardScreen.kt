package com.welriro.wolfos.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AcUnit
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.LocalGasStation
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SignalCellularAlt
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.RoamingState
import com.welriro.wolfos.core.model.VehicleMetric
import com.welriro.wolfos.core.model.VehicleReading
import com.welriro.wolfos.ui.dashboard.components.ActionTile
import com.welriro.wolfos.ui.dashboard.components.DashCard
import com.welriro.wolfos.ui.dashboard.components.MetricTile
import com.welriro.wolfos.ui.dashboard.components.SpeedHeroCard
import com.welriro.wolfos.ui.dashboard.components.StateRow
import com.welriro.wolfos.ui.dashboard.components.SwitchRow
import com.welriro.wolfos.ui.dashboard.components.ValueRow
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.wallpaper.WallpaperViewModel
import kotlin.math.roundToInt

/** The tiles under the speed hero, in order; a tile shows once its metric has a reading. */
private val METRIC_TILES = listOf(
    MetricTileSpec(VehicleMetric.FUEL_PERCENT, Icons.Filled.LocalGasStation, R.string.dash_metric_fuel),
    MetricTileSpec(VehicleMetric.EV_BATTERY_LEVEL, Icons.Filled.BatteryChargingFull, R.string.dash_metric_battery),
    MetricTileSpec(VehicleMetric.RANGE_REMAINING, Icons.Filled.Navigation, R.string.dash_metric_range),
    MetricTileSpec(VehicleMetric.FUEL_RANGE, Icons.Filled.Navigation, R.string.dash_metric_fuel_range),
    MetricTileSpec(VehicleMetric.ELEC_RANGE, Icons.Filled.Navigation, R.string.dash_metric_elec_range),
    MetricTileSpec(VehicleMetric.COOLANT_TEMP, Icons.Filled.Thermostat, R.string.dash_metric_coolant),
    MetricTileSpec(VehicleMetric.OUTSIDE_TEMP, Icons.Filled.Thermostat, R.string.dash_metric_outside_temp),
)

private val TILE_WIDTH = 200.dp
private val CARD_WIDTH = 340.dp

/**
 * The Dashboard tab: the speed hero, the metric tiles, then the trip, energy, climate,
 * connectivity and screens cards and the head unit's restart, all from [DashboardViewModel]; the
 * screens card's sliders are the wallpaper settings of the passenger and cluster screens.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DashboardScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    model: DashboardViewModel = viewModel(factory = DashboardViewModel.Factory),
    wallpaper: WallpaperViewModel = viewModel(factory = WallpaperViewModel.Factory),
) {
    val state by model.uiState.collectAsStateWithLifecycle()
    val ac by model.acStatus.collectAsStateWithLifecycle()
    val hotspot by model.hotspotStatus.collectAsStateWithLifecycle()
    val roaming by model.roamingStatus.collectAsStateWithLifecycle()
    val restart by model.restart.collectAsStateWithLifecycle()
    val restartAvailable by model.restartAvailable.collectAsStateWithLifecycle()
    val clusterOpacity by wallpaper.clusterOpacity.collectAsStateWithLifecycle()
    val clusterVignette by wallpaper.clusterVignette.collectAsStateWithLifecycle()
    val passengerBrightness by wallpaper.passengerBrightness.collectAsStateWithLifecycle()
    val screens by wallpaper.screenWallpapers.collectAsStateWithLifecycle()
    val palette = LocalGlassPalette.current

    val status = state.status
    val readings = status.vehicleReadings.associateBy { it.metric }
    val odometer = readings[VehicleMetric.ODOMETER]

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Column {
            Text(stringResource(R.string.dash_vehicle_title), style = MaterialTheme.typography.titleLarge)
            Text(
                stringResource(R.string.dashboard_subtitle),
                style = MaterialTheme.typography.bodyMedium.copy(color = palette.ink3),
            )
        }
        SpeedHeroCard(
            speed = readings[VehicleMetric.SPEED]?.display,
            gear = status.gear,
            history = state.speedHistory,
            // One sample a second, so the window is as long as the history is deep.
            historySeconds = DashboardViewModel.SPEED_HISTORY_SIZE,
            odometer = odometer?.display,
            odometerUnit = odometer?.unit,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            METRIC_TILES.forEach { spec ->
                val reading = readings[spec.metric] ?: return@forEach
                MetricTile(
                    icon = spec.icon,
                    label = stringResource(spec.labelRes),
                    value = reading.display,
                    unit = reading.unit.ifEmpty { null },
                    progress = reading.fraction,
                    level = reading.level,
                    modifier = Modifier.width(TILE_WIDTH),
                )
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val card = Modifier.widthIn(max = CARD_WIDTH).width(CARD_WIDTH)
            DashCard(stringResource(R.string.dash_card_trip), card) {
                ValueRow(stringResource(R.string.dash_metric_odometer), odometer)
                ValueRow(stringResource(R.string.dash_metric_range), readings[VehicleMetric.RANGE_REMAINING])
                ValueRow(stringResource(R.string.dash_metric_fuel_range), readings[VehicleMetric.FUEL_RANGE])
                ValueRow(stringResource(R.string.dash_metric_elec_range), readings[VehicleMetric.ELEC_RANGE])
            }
            DashCard(stringResource(R.string.dash_card_energy), card) {
                ValueRow(stringResource(R.string.dash_metric_fuel_volume), readings[VehicleMetric.FUEL_LEVEL])
                ValueRow(stringResource(R.string.dash_metric_battery_voltage), readings[VehicleMetric.BATTERY_VOLTAGE])
                ValueRow(stringResource(R.string.dash_metric_battery_temp), readings[VehicleMetric.BATTERY_TEMP])
                ChargerRow(readings[VehicleMetric.CHARGER_STATE])
            }
            DashCard(stringResource(R.string.dash_card_climate), card) {
                SwitchRow(
                    label = stringResource(R.string.dash_ac),
                    checked = ac.switchPosition,
                    onCheckedChange = AcEnabledSetter(model),
                    icon = Icons.Filled.AcUnit,
                    busy = ac.busy,
                    caption = when (ac.switchPosition) {
                        true -> stringResource(R.string.dash_ac_on)
                        false -> stringResource(R.string.dash_ac_off)
                        null -> stringResource(R.string.dash_ac_unavailable)
                    },
                )
                ValueRow(stringResource(R.string.dash_metric_cabin_driver), readings[VehicleMetric.CABIN_TEMP_DRIVER])
                ValueRow(stringResource(R.string.dash_metric_cabin_passenger), readings[VehicleMetric.CABIN_TEMP_PASSENGER])
                ValueRow(stringResource(R.string.dash_metric_outside_temp), readings[VehicleMetric.OUTSIDE_TEMP])
            }
            DashCard(stringResource(R.string.dash_card_connectivity), card) {
                StateRow(
                    label = stringResource(R.string.dash_network),
                    value = stringResource(if (status.networkConnected) R.string.dash_connected else R.string.dash_disconnected),
                    tint = if (status.networkConnected) palette.ok else palette.ink4,
                    icon = Icons.Filled.Wifi,
                )
                StateRow(
                    label = stringResource(R.string.dash_gps),
                    value = stringResource(if (status.gpsEnabled) R.string.dash_enabled else R.string.dash_disabled),
                    tint = if (status.gpsEnabled) palette.ok else palette.ink4,
                    icon = Icons.Filled.GpsFixed,
                )
                SwitchRow(
                    label = stringResource(R.string.dash_hotspot),
                    checked = hotspot.switchPosition,
                    onCheckedChange = HotspotEnabledSetter(model),
                    icon = Icons.Filled.WifiTethering,
                    busy = hotspot.busy,
                    caption = when {
                        hotspot.busy -> stringResource(R.string.dash_hotspot_switching)
                        hotspot.switchPosition == null -> stringResource(R.string.dash_hotspot_unavailable)
                        else -> hotspot.ssid
                    },
                )
                SwitchRow(
                    label = stringResource(R.string.dash_roaming),
                    checked = roaming.switchPosition,
                    onCheckedChange = RoamingEnabledSetter(model),
                    icon = Icons.Filled.SignalCellularAlt,
                    busy = roaming.busy,
                    caption = if (roaming.state == RoamingState.NOSIM) stringResource(R.string.dash_roaming_no_sim) else null,
                )
            }
            DashCard(stringResource(R.string.dash_card_screens), card) {
                if (!screens.cluster && !screens.passenger) {
                    Text(
                        stringResource(R.string.dash_no_wallpaper),
                        style = MaterialTheme.typography.bodySmall.copy(color = palette.ink4),
                    )
                }
                if (screens.cluster) {
                    PercentSlider(stringResource(R.string.dash_cluster_opacity), clusterOpacity, ClusterOpacitySetter(wallpaper))
                    PercentSlider(stringResource(R.string.dash_cluster_fade), clusterVignette, ClusterVignetteSetter(wallpaper))
                }
                if (screens.passenger) {
                    PercentSlider(
                        stringResource(R.string.dash_passenger_brightness),
                        passengerBrightness,
                        PassengerBrightnessSetter(wallpaper),
                    )
                }
            }
            ActionTile(
                icon = Icons.Filled.PowerSettingsNew,
                label = stringResource(R.string.dash_restart),
                action = stringResource(R.string.dash_restart_action),
                onClick = AskRestartAction(model),
                modifier = Modifier.width(TILE_WIDTH),
                enabled = restartAvailable,
                danger = true,
                caption = if (restartAvailable) null else stringResource(R.string.dash_restart_unavailable),
            )
        }
    }

    RestartDialog(state = restart, onCancel = model::cancelRestart, onConfirm = model::confirmRestart)
}

/** The charger reading as plugged or unplugged; 1 means a charger is connected. */
@Composable
private fun ChargerRow(reading: VehicleReading?) {
    val palette = LocalGlassPalette.current
    val plugged = reading?.value?.let { it >= 1.0 }
    StateRow(
        label = stringResource(R.string.dash_metric_charger),
        value = when (plugged) {
            true -> stringResource(R.string.dash_charger_plugged)
            false -> stringResource(R.string.dash_charger_unplugged)
            null -> "—"
        },
        tint = if (plugged == true) palette.ok else palette.ink4,
        icon = Icons.Filled.ElectricBolt,
    )
}

/** A 0..100 % slider that reports its value once the drag ends. */
@Composable
private fun PercentSlider(label: String, percent: Int, onChange: (Int) -> Unit) {
    var current by remember { mutableFloatStateOf(percent.toFloat()) }
    LaunchedEffect(percent) { current = percent.toFloat() }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            Text("${current.roundToInt()} %", style = MaterialTheme.typography.labelLarge)
        }
        Slider(
            value = current,
            onValueChange = { current = it },
            valueRange = 0f..100f,
            onValueChangeFinished = { onChange(current.roundToInt()) },
        )
    }
}
