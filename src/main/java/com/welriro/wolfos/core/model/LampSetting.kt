package com.welriro.wolfos.core.model

/**
 * A lamp colour and brightness setting.
 *
 * [hueStep] is the lamp hue step, or null for "do not force a hue".
 * [brightnessLevel] is the brightness level (up to [MAX_LEVEL]), or null for "do not force a level".
 */
data class LampSetting(val hueStep: Int?, val brightnessLevel: Int?) {
    /**
     * The constructor does not check levels against MAX_LEVEL.
     */
    companion object {
        const val MAX_LEVEL = 5
    }
}
