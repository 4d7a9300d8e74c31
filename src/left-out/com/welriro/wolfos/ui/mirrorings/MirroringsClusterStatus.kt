package com.welriro.wolfos.ui.mirrorings

import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind

/**
 * True when enabled, the selected display is the driver cluster, and no
 * cluster app is known.
 */
internal fun mirroringsClusterStatus(
    display: CarDisplay?,
    enabled: Boolean,
    clusterApp: String?,
): Boolean = enabled && display?.kind == DisplayKind.DRIVER_CLUSTER && clusterApp == null
