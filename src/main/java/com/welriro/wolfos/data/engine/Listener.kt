package com.welriro.wolfos.data.engine

/**
 * Where the listener stands relative to the motor and the car around it.
 */
class Listener(
    engineBehind: Boolean = false,
    /** Cabin amount. */
    val cabin: Float = 0.35f,
    /** Cabin reverberation level. */
    val room: Float = 0.12f,
) {
    /** True when the engine sits behind the listener. */
    val engineBehind: Boolean = engineBehind
}
