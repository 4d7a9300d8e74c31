package com.welriro.wolfos.core.model

/**
 * A polled vehicle signal, mapped to a semantic [metric] with a pre-formatted
 * [display]. [fraction] is an optional fill amount; [level] carries the
 * reading's severity.
 */
data class VehicleReading(
    val metric: VehicleMetric,
    val value: Double,
    val display: String,
    val unit: String = "",
    val fraction: Float? = null,
    val level: CarMetricLevel = CarMetricLevel.NORMAL,
)
