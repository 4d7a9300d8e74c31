package com.welriro.wolfos.data.engine

/**
 * The driving mode — each character tunes the whole engine.
 */
enum class EngineCharacter(
    /** The throttle pedal curve: > 1 soft entry, < 1 sharper response. */
    internal val pedalCurve: Float,
    /** Rev response scale. */
    internal val revResponse: Float,
    /** Multiplier on the gear-change time. */
    internal val shiftTime: Float,
    /** Crackle amount. */
    internal val crackle: Float,
    /** Bang amount. */
    internal val bang: Float,
    /** Idle scale of the profile. */
    internal val idle: Float
) {
    /** Refined and hushed: soft pedal, no crackle or bangs. */
    STREET(pedalCurve = 1.6f, revResponse = 1.5f, shiftTime = 1.6f, crackle = 0f, bang = 0f, idle = 1f),
    /** The baseline engine. */
    SPORT(pedalCurve = 1f, revResponse = 1f, shiftTime = 1f, crackle = 1f, bang = 1f, idle = 1f),
    /** Track build — sharp pedal, fast shifts, more crackle and bangs. */
    TRACK(pedalCurve = 0.7f, revResponse = 0.65f, shiftTime = 0.55f, crackle = 1.7f, bang = 1.7f, idle = 1.12f)
}
