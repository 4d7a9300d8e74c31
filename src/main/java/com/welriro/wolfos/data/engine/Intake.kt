package com.welriro.wolfos.data.engine

/**
 * The air path from port to filter; the Mm fields are diameters in millimetres.
 */
class Intake(
    /** Port to throttle, in metres. */
    val runnerM: Float = 0.3f,
    val runnerMm: Float = 45f,
    /** One throttle per cylinder instead of a shared throttle. */
    val individualThrottles: Boolean = false,
    /** Plenum to throttle, in metres. */
    val boxM: Float = 0.3f,
    val boxMm: Float = 160f,
    /** Throttle to filter — the stub to the open end. */
    val snorkelM: Float = 0.5f,
    val snorkelMm: Float = 80f,
    /** Intake-noise level. */
    val level: Float = 0.3f,
)
