package com.welriro.wolfos.ui.dashboard

import com.welriro.wolfos.core.model.CarStatus

/**
 * Immutable UI snapshot. Speed is kept as a history list.
 */
data class DashboardUiState(
    val status: CarStatus = CarStatus.INITIAL,
    val speedHistory: List<Double> = emptyList(),
)
