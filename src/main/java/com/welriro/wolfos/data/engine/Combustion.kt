package com.welriro.wolfos.data.engine

/**
 * Ignition timing, burn duration, roughness and idle parameters of an engine.
 */
class Combustion(
    val advanceDeg: Float = 15f,
    /** Burn duration, degrees. */
    val burnDeg: Float = 55f,
    val roughIdle: Float = 0.05f,
    val roughLoad: Float = 0.02f,
    val scatter: Float = 0.09f,
    val idleMisfire: Float = 0f,
    /** Flywheel inertia, kg·m². */
    val flywheelKgm2: Float = 0.15f,
    /** Manifold pressure at idle, bar. */
    val idleManifoldBar: Float = 0.35f,
)
