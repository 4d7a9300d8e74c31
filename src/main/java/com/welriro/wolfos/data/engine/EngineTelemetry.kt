package com.welriro.wolfos.data.engine

/**
 * What the engine is doing right now.
 */
data class EngineTelemetry(
    val running: Boolean = false,
    val rpm: Float = 0f,
    val redlineRpm: Float = EngineProfiles.DEFAULT.redlineRpm,
    val gear: Int = 0,
    val throttle: Float = 0f,
    val boost: Float = 0f,
    // NaN when the speed is unknown
    val speedKmh: Float = Float.NaN,
    val horsepower: Int = 0,
    val cranking: Boolean = false,
)
