package com.welriro.wolfos.core.model

/**
 * State of the ambient lamp.
 * [zone] is the channel being controlled; [front]/[rear] hold each channel's
 * settings. The feature flags are nullable.
 */
data class AmbientLampState(
    val zone: LampZone,
    val front: LampSetting,
    val rear: LampSetting,
    val musicSync: Boolean?,
    val nightDimming: Boolean?,
) {
    /**
     * WHOLE reads the front setting here; only withSetting writes to both channels.
     */
    fun settingFor(zone: LampZone): LampSetting = when (zone) {
        LampZone.REAR -> rear
        else -> front
    }

    /** Copy with the [zone]'s setting(s) transformed; WHOLE touches both channels. */
    fun withSetting(zone: LampZone, change: (LampSetting) -> LampSetting): AmbientLampState =
        when (zone) {
            LampZone.FRONT -> copy(front = change(front))
            LampZone.REAR -> copy(rear = change(rear))
            // The same change is applied separately to each channel's current setting, so the two
            // can still differ afterwards.
            LampZone.WHOLE -> copy(front = change(front), rear = change(rear))
        }
}
