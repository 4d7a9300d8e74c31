package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarDisplay

/**
 * A screen to move an app to, as listed on the Move screen. [installed] is null until it is known
 * whether the app is already on that target.
 */
data class MoveTarget(
    val display: CarDisplay,
    val userId: Int,
    val installed: Boolean? = null, // null = still checking on-device
)
