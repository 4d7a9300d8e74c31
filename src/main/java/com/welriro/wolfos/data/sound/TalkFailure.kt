package com.welriro.wolfos.data.sound

/** Why talking through the outside speaker stopped or could not start. */
enum class TalkFailure { NO_SPEAKER, NO_MICROPHONE }
