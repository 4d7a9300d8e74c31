package com.welriro.wolfos.data.engine

/** Where the feed stands — also why there is no pedal signal, when there isn't. */
enum class FeedStatus { OFF, CONNECTING, LIVE, NO_PEDAL, UNAVAILABLE }
