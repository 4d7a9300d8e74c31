/*
 * Holds an immutable snapshot of the home screen: the loaded apps and displays, plus the user's
 * query, filter and display choice. Its computed properties derive the visible app list, the
 * install targets, the effective display and the refresh flag again on every read.
 */
package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.AppFilter
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.WindowMode

data class HomeUiState(
    val isLoading: Boolean = true,
    val refreshing: Boolean = false,
    val apps: List<CarApp> = emptyList(),
    val displays: List<CarDisplay> = emptyList(),
    /** False until the display list has been loaded. */
    val displaysLoaded: Boolean = false,
    val selectedDisplayId: Int? = null,
    val windowMode: WindowMode = WindowMode.FULLSCREEN,
    val query: String = "",
    val filter: AppFilter = AppFilter.ALL,
    val busyPackage: String? = null,
    val install: InstallUiState = InstallUiState.Hidden,
    val move: MoveUiState = MoveUiState.Hidden,
) {
    /** Default or presentation-capable displays, one per user. */
    val installTargets: List<CarDisplay>
        get() = displays.filter {
            // Example: A (default, user 0), B (presentation-capable, user 0) and C (neither, user
            // 10) yield only A, since C fails the filter and distinctBy keeps the first display
            // per userId.
            it.isDefault || it.isPresentationCapable
        }.distinctBy { it.userId }

    val visibleApps: List<CarApp>
        get() {
            // Trimming means a query of only spaces matches every app. The category filter runs
            // first, then the query is matched against label or package name, ignoring case.
            val q = query.trim()
            return apps
                .filter { app ->
                    when (filter) {
                        AppFilter.ALL -> true
                        AppFilter.NORMAL -> !app.isSystem
                        AppFilter.SYSTEM -> app.isSystem
                    }
                }
                .filter { app ->
                    q.isBlank() ||
                            app.label.contains(q, ignoreCase = true) ||
                            app.packageName.contains(q, ignoreCase = true)
                }
        }

    /**
     * Falls back to the first display when no id is selected or the id is not in the list, so it
     * is null only when displays is empty.
     */
    val selectedDisplay: CarDisplay?
        get() = displays.firstOrNull { it.displayId == selectedDisplayId }
            ?: displays.firstOrNull()

    /** True while loading, refreshing, or before the display list is loaded. */
    val isRefreshing: Boolean
        get() = isLoading || refreshing || !displaysLoaded
}
