package com.welriro.wolfos.data.engine

/** The gear selector position. */
enum class DriveSelector { PARK, REVERSE, NEUTRAL, DRIVE, SPORT, UNKNOWN }
