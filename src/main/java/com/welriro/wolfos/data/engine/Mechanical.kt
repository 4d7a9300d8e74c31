package com.welriro.wolfos.data.engine

/**
 * The mechanical floor — what's NOT combustion noise.
 */
class Mechanical(
    /** Valvetrain level. */
    val valvetrain: Float = 0.1f,
    /** Injector buzz level. */
    val injectors: Float = 0f,
    /** Block vibration and accessories. */
    val block: Float = 0.4f,
    /** Gear whine level. */
    val gearWhine: Float = 0.1f,
    /** Whine frequency as an order of engine speed. */
    val whineOrder: Float = 27f,
)
