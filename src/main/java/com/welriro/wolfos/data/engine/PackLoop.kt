package com.welriro.wolfos.data.engine

/** One recorded loop in a pack: PCM16 samples captured at [rpm], on or off load. */
class PackLoop(
    val rpm: Float, val onLoad: Boolean, val pcm: ShortArray, val sampleRate: Int, val gain: Float,
)
