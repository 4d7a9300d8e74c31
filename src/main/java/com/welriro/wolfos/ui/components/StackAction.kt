package com.welriro.wolfos.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One entry on the action stack. */
data class StackAction(
    val icon: ImageVector,
    val label: String,
    val onClick: () -> Unit,
    /** A toggle state, or null for a one-shot action. */
    val active: Boolean? = null,
    val enabled: Boolean = true,
    val danger: Boolean = false,
)
