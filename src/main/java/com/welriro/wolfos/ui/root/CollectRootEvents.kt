package com.welriro.wolfos.ui.root

import androidx.compose.runtime.MutableState
import com.welriro.wolfos.core.model.LaunchResult
import com.welriro.wolfos.ui.home.HomeViewModel
import com.welriro.wolfos.ui.mirrorings.MirroringsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Switches to the mirroring destination when a successful launch that was opened
 * on a display, or a display swept to, is shown by the mirrorings view model.
 */
@Suppress("CyclomaticComplexMethod")
internal fun CoroutineScope.collectRootEvents(
    homeViewModel: HomeViewModel,
    mirroringsViewModel: MirroringsViewModel,
    destination: MutableState<Destination>,
) {
    // Each collector runs in its own child coroutine, so neither waits on the other and both stop
    // when the scope is cancelled.
    launch {
        homeViewModel.events.collect { event ->
            if (event.opened && event.result == LaunchResult.Success) {
                // A launch without a display skips only this event; collection continues.
                val display = event.display ?: return@collect
                // The destination changes only when showDisplay returns true.
                if (mirroringsViewModel.showDisplay(display)) {
                    destination.value = Destination.Mirroring
                }
            }
        }
    }
    launch {
        mirroringsViewModel.sweptTo.collect { display ->
            if (mirroringsViewModel.showDisplay(display)) {
                destination.value = Destination.Mirroring
            }
        }
    }
}
