package com.welriro.wolfos.data.wheel

/** An input device node and its capability summary. */
data class KeyDevice(
    val path: String,
    val name: String,
    /** Keys this device reports. */
    val keys: Set<String>,
    /** Whether the device is a touch device. */
    val touch: Boolean,
)
