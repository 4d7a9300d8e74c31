/*
 * Mirroring states; HeldStatusFlow reports true only for HELD.
 */
package com.welriro.wolfos.ui.mirrorings

enum class MirrorStatus {
    IDLE,

    RUNNING,

    NEEDS_PRIVILEGE,

    CANNOT_CAPTURE,

    HELD,
}
