package com.welriro.wolfos.data.keeper

/**
 * Which broadcast woke the app; [BootActions.kind] holds the mapping.
 */
enum class BootKind {
    /** A completed boot. */
    BOOT,

    /** A quick boot power-on. */
    QUICKBOOT,

    /** A new build arrived. */
    REPLACED,

    /** The autostart test broadcast. */
    TEST,
}
