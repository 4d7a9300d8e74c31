package com.welriro.wolfos.ui.mirrorings

/**
 * Which engine drives the mirror:
 *  - [PROJECTION] — renders to the surface.
 *  - [H264]       — `screenrecord` → `MediaCodec` → surface (see [H264MirrorSession]).
 *  - [SCREENCAP]  — the only engine that does not render to the surface.
 */
internal enum class MirrorEngine {
    /**
     * rendersToSurface is defined by exclusion, so any constant added here renders to the surface
     * unless excluded.
     */
    PROJECTION, H264, SCREENCAP;

    /** Engines whose output lands on the surface (everything except [SCREENCAP]). */
    val rendersToSurface: Boolean get() = this != SCREENCAP
}

/** The single switch: the engine every mirror uses. */
internal val ACTIVE_MIRROR_ENGINE: MirrorEngine = MirrorEngine.PROJECTION
