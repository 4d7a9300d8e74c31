package com.welriro.wolfos.data.engine

import com.welriro.wolfos.data.sound.OutsideState
import com.welriro.wolfos.data.sound.SpeakerRoute

/**
 * Every default describes a stopped, unloaded engine with nothing imported, so a fresh instance is
 * a usable starting state.
 */
data class EngineSoundState(
    val loaded: Boolean = false,
    val running: Boolean = false,
    val profileId: String = EngineProfiles.DEFAULT.id,
    val route: SpeakerRoute = SpeakerRoute.INSIDE,
    val outside: OutsideState = OutsideState.OFF,
    val volume: Float = DEFAULT_VOLUME,
    val character: EngineCharacter = EngineCharacter.SPORT,
    val autoStart: Boolean = false,
    val packs: Map<String, PackInfo> = emptyMap(),
    val recorded: Set<String> = emptySet(),
    // True while an import is in progress
    val importing: Boolean = false,
) {
    /**
     * This is resolved from profileId on every read, so it follows any copy that changes the id.
     */
    val profile: EngineProfile get() = EngineProfiles.byId(profileId)

    // A recording is played only when the profile is marked recorded and its pack is known
    val playsRecording: Boolean get() = profileId in recorded && profileId in packs

    companion object {
        const val DEFAULT_VOLUME = 0.8f
    }
}
