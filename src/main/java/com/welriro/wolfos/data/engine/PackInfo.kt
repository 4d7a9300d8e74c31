package com.welriro.wolfos.data.engine

/** A pack as the pickers see it: its name, loop count and rpm range. */
data class PackInfo(
    val name: String,
    val loops: Int,
    val minRpm: Int,
    val maxRpm: Int,
)
