/*
 * Renders one home grid cell by taking the app at the given index and passing it to AppTile. Its
 * action and quick-menu callbacks are remembered so they stay the same object across
 * recompositions.
 */
package com.welriro.wolfos.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.ui.home.components.AppTile

private class HomeScreenGridItem(
    private val items: List<CarApp>,
    private val viewModel: HomeViewModel,
    private val quickMenu: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws.
        val app = items[index]

        // Keyed on viewModel and app, so a new callback is built only when either of them changes.
        val onAction =
            remember(
                viewModel,
                app
            ) { AppActionLambda(viewModel, app) }

        // Keyed only on app, because quickMenu is fixed for the life of this instance.
        val onQuickMenu =
            remember(app) { AppQuickMenuLambda(app, quickMenu) }

        AppTile(
            app = app,
            busy = false,
            onAction = onAction,
            onQuickMenu = onQuickMenu
        )
    }
}
