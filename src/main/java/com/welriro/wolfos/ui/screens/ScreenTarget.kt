package com.welriro.wolfos.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventSeat
import androidx.compose.material.icons.filled.Speed
import androidx.compose.ui.graphics.vector.ImageVector
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.ui.util.icon

/**
 * One screen target. [display] may be null; [standsFor] still tells which
 * kind of screen the target stands for.
 */
data class ScreenTarget(val display: CarDisplay?, val standsFor: DisplayKind) {

    /**
     * The name comes from standsFor alone, so it still resolves when display is null; every kind
     * other than DRIVER_CLUSTER gets the passenger name.
     */
    val nameRes: Int
        get() = when (standsFor) {
            DisplayKind.DRIVER_CLUSTER -> R.string.display_driver
            else -> R.string.display_passenger
        }

    /** The display's own icon when it has one, otherwise a default for the kind. */
    val icon: ImageVector
        get() = display?.icon
            ?: when (standsFor) {
                // The same driver-or-other split as nameRes, used only when no display icon is
                // available.
                DisplayKind.DRIVER_CLUSTER -> Icons.Filled.Speed
                else -> Icons.Filled.EventSeat
            }
}
