/*
 * Pairs a VehicleMetric with an ImageVector icon and a string resource ID, which @StringRes lets
 * lint check.
 */
package com.welriro.wolfos.ui.dashboard

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

import com.welriro.wolfos.core.model.VehicleMetric

internal data class MetricTileSpec(
    val metric: VehicleMetric,
    val icon: ImageVector,
    @StringRes val labelRes: Int,
)
