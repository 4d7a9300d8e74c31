package com.welriro.wolfos.data.gesture

/** A touch input device: its node path, its name and its ABS_MT_POSITION_X maximum. */
data class TouchDevice(val path: String, val name: String, val xMax: Int)
