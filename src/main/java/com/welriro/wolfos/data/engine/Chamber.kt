package com.welriro.wolfos.data.engine

/**
 * An engine's cylinder geometry, valve timing and port areas.
 *
 * Either a bore and a stroke or a swept volume must be given, and the compression ratio
 * must exceed 1.
 */
class Chamber(
    val boreMm: Float = 0f,
    val strokeMm: Float = 0f,
    /** Connecting rod length. */
    val rodMm: Float = 0f,
    /** Swept volume, given instead of bore and stroke. */
    val sweptCc: Float = 0f,
    val compression: Float,
    /** Valve timing, degrees. */
    val exhaustOpensBbdc: Float = 50f,
    val exhaustClosesAtdc: Float = 15f,
    val intakeOpensBtdc: Float = 15f,
    val intakeClosesAbdc: Float = 50f,
    /** Port areas. */
    val exhaustCm2: Float = 0f,
    val intakeCm2: Float = 0f,
    val rotary: Boolean = false,
) {
    init {
        // Either both bore and stroke are positive, or a positive swept volume stands in for them.
        require((boreMm > 0 && strokeMm > 0) || sweptCc > 0) { "a bore and stroke, or a swept volume" }
        // A ratio of 10 means the largest cylinder volume is ten times the smallest.
        require(compression > 1f)
    }
}
