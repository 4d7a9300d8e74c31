package com.welriro.wolfos.data.keeper

/** What [AutostartStatus] makes of the recorded trace. */
enum class AutostartVerdict {
    /** A new process started after the last connect: autostart works. */
    STARTED_WITH_CAR,

    /** A new process, but not one started with the car. */
    DID_NOT_START,

    /** No PID change on record to judge from. */
    UNKNOWN,
}
