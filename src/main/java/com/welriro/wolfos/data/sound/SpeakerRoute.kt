package com.welriro.wolfos.data.sound

/** Where a sound plays: the cabin speakers, the outside speaker, or both. Stored by name. */
enum class SpeakerRoute { INSIDE, OUTSIDE, BOTH }
