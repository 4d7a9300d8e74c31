/*
 * Folds each emitted display list into the home view model's UI state, so the selected display
 * always names an entry in the list, or is null when the list is empty.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarDisplay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

class ObserveDisplaysCollector(
    private val model: HomeViewModel,
) : FlowCollector<List<CarDisplay>> {
    override suspend fun emit(value: List<CarDisplay>) {
        // The update lambda may run more than once under contention, so it only computes a new
        // state.
        model._uiState.update { state ->
            // Keep the current selection while it still exists, otherwise fall back to the first display
            val selectedDisplay = if (value.any { it.displayId == state.selectedDisplayId }) {
                state.selectedDisplayId
            } else {
                // Example: selected 7 with displays 3 and 5 gives 3; an empty list gives null.
                value.firstOrNull()?.displayId
            }
            state.copy(
                displays = value,
                selectedDisplayId = selectedDisplay,
                hasLoadedDisplays = true,
            )
        }
    }
}
