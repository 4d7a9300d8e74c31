package com.welriro.wolfos.data.engine

/** Everything the engine does at one instant. Computed per control update. */
class EngineFrame {
    var rpm = 0f
    /** Cylinder fill 0..1. */
    var load = 0f
    /** Turbo boost 0..1. */
    var boost = 0f
    var gear = GEAR_NEUTRAL
    var running = false
    /** Fuel is cut. */
    var fuelCut = false
    var overrun = 0f
    /**
     * Any value above zero is published as the starter engaged.
     */
    var starter = 0f
    var blowOff = false
    /** Crackle impulse. */
    var bang = 0f
    /** Estimated fraction of full power 0..1. */
    var power = 0f

    /**
     * Copies every field; a new field must be added here too.
     */
    internal fun copyFrom(other: EngineFrame) {
        running = other.running; rpm = other.rpm; load = other.load
        boost = other.boost; gear = other.gear
        fuelCut = other.fuelCut; overrun = other.overrun
        starter = other.starter; blowOff = other.blowOff; bang = other.bang
        power = other.power
    }

    /**
     * Park, reverse and neutral have distinct values; a new frame starts in neutral.
     */
    companion object {
        /** Park. */
        const val GEAR_PARK = -2

        /** Neutral. */
        const val GEAR_NEUTRAL = 0

        /** Reverse. */
        const val GEAR_REVERSE = -1
    }
}
