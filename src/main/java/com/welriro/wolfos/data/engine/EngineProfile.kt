package com.welriro.wolfos.data.engine

import kotlin.ranges.coerceIn

/** Numbers that describe a motor for the engine sound. */
data class EngineProfile(
    val id: String,
    val name: String,
    /** Description of the motor as shown to the user. */
    val engine: String,
    val aspiration: Aspiration,
    val horsepower: Int,
    val idleRpm: Float,
    val redlineRpm: Float,
    val gears: Int,
    /** Speed when the first gear caps out. */
    val firstGearTopKmh: Float,
    val topSpeedKmh: Float,
    /** Drive per gear, first to last; must hold one ratio per gear when set. */
    val gearRatios: FloatArray? = null,
    val inertia: Float = 1f,
    /** Seconds of engine-speed gliding at every upshift. */
    val shiftSeconds: Float = 0.12f,
    val startFlareRpm: Float = 0f,
    val paint: Long,
    val pitch: Float,
    val tone: EngineTone,
) {
    init {
        // A null list is allowed. A set list of another length throws IllegalArgumentException at
        // construction.
        require(gearRatios == null || gearRatios.size == gears) { "one ratio per gear" }
    }

    /**
     * Only the presence of a turbo layer counts here, whatever its whistle and whoosh levels.
     */
    val turbocharged: Boolean get() = tone.turbo != null

    /**
     * Clamped so out-of-range tone values stay in 0..1, e.g. 1.4 becomes 1.
     */
    val crackle: Float get() = tone.crackle.coerceIn(0f, 1f)

    /** Mean of the turbo whistle and whoosh, clamped to 0..1; zero without a turbo layer. */
    val turboAmount: Float
        get() = tone.turbo?.let { ((it.whistle + it.whoosh) / 2f).coerceIn(0f, 1f) } ?: 0f
}
