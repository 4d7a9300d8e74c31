/*
 * Sets the destination whose enum name exactly matches opensOn, then calls onOpened.
 */
package com.welriro.wolfos.ui.root

import androidx.compose.runtime.MutableState

internal suspend fun openDestination(
    opensOn: String?, 
    onOpened: () -> Unit, 
    destinationState: MutableState<Destination>
) {
    // A null opensOn returns here, so onOpened is not called.
    opensOn ?: return
    // A name with no matching entry leaves the current destination as it is.
    Destination.entries.firstOrNull { it.name == opensOn }?.let { destinationState.value = it }
    // Runs for every non-null opensOn, even one that matched nothing.
    onOpened()
}
