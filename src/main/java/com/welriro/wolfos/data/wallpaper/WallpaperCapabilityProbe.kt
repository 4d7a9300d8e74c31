/*
 * Builds a WallpaperCapabilities report from WallpaperManager's support and set-allowed flags, the
 * live-wallpaper system feature, a permission check and the two ambient controllers. The home
 * image and home video results each come from an ordered when, where the first failing check picks
 * the reason, so a device without wallpaper support reports WALLPAPER_NOT_SUPPORTED even if later
 * checks would also fail. Every unavailable result is built by one helper and carries a
 * NOT_FIXABLE remedy.
 */
package com.welriro.wolfos.data.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.content.pm.PackageManager
import com.welriro.wolfos.core.model.Capability
import com.welriro.wolfos.core.model.CapabilityReason
import com.welriro.wolfos.core.model.Remedy
import com.welriro.wolfos.core.model.RemedyKind
import com.welriro.wolfos.core.model.Strategy
import com.welriro.wolfos.core.model.WallpaperCapabilities
import com.welriro.wolfos.data.ambient.DriverClusterController
import com.welriro.wolfos.data.ambient.PassengerAmbientController

class WallpaperCapabilityProbe(
    private val context: Context,
    private val passengerAmbient: PassengerAmbientController,
    private val driverCluster: DriverClusterController,
) {
    /**
     * If WallpaperManager cannot be obtained, this is null, and probe then treats the wallpaper
     * API as absent, so both home capabilities report WALLPAPER_NOT_SUPPORTED.
     */
    private val wallpaperManager = runCatching {
        WallpaperManager.getInstance(context)
    }.getOrNull()

    /**
     * Reports which wallpaper features this device offers. [displayId] names
     * the display the per-display capability is checked for.
     */
    fun probe(displayId: Int = DEFAULT_DISPLAY_ID): WallpaperCapabilities {
        val wallpaperApiPresent = wallpaperManager?.isWallpaperSupported == true
        val canSetWallpaper = wallpaperManager?.isSetWallpaperAllowed == true
        val supportsLiveWallpaper = context.packageManager.hasSystemFeature(
            PackageManager.FEATURE_LIVE_WALLPAPER,
        )

        return WallpaperCapabilities(
            homeImage = when {
                !wallpaperApiPresent -> unavailable(CapabilityReason.WALLPAPER_NOT_SUPPORTED)
                // This is reached only when the API exists but setting wallpapers is not allowed.
                !canSetWallpaper -> unavailable(CapabilityReason.MISSING_RUNTIME_PERMISSION)
                else -> Capability.Available(Strategy.PUBLIC_API)
            },
            homeVideo = when {
                !wallpaperApiPresent -> unavailable(CapabilityReason.WALLPAPER_NOT_SUPPORTED)
                !supportsLiveWallpaper -> unavailable(CapabilityReason.FEATURE_NOT_ON_DEVICE)
                // If the permission is granted, this takes the privileged route; otherwise video
                // is still offered, degraded, through the public API.
                canSetWallpaperComponent() ->
                    Capability.Available(Strategy.PRIVILEGED_API)
                else -> Capability.Degraded(
                    via = Strategy.PUBLIC_API,
                    limitation = CapabilityReason.REQUIRES_USER_CONSENT,
                )
            },
            perDisplay = perDisplayCapability(displayId),
        )
    }

    /**
     * Display 0 always gets the public API. Any other ID needs one of the two controllers to claim
     * it, with the passenger controller checked first, and a claim by either one gives the same
     * EMULATED result.
     */
    private fun perDisplayCapability(displayId: Int): Capability {
        if (displayId == DEFAULT_DISPLAY_ID) {
            return Capability.Available(Strategy.PUBLIC_API)
        }
        // The display must be one this WolfOS can actually present on.
        if (passengerAmbient.supports(displayId)) {
            return Capability.Available(Strategy.EMULATED)
        }
        if (driverCluster.supports(displayId)) {
            return Capability.Available(Strategy.EMULATED)
        }
        return unavailable(CapabilityReason.ONLY_DEFAULT_DISPLAY)
    }

    private fun canSetWallpaperComponent(): Boolean =
        context.checkSelfPermission(PERMISSION_SET_WALLPAPER_COMPONENT) ==
            PackageManager.PERMISSION_GRANTED

    private fun unavailable(reason: CapabilityReason): Capability =
        Capability.Unavailable(reason, remedy = Remedy(RemedyKind.NOT_FIXABLE))

    private companion object {
        const val DEFAULT_DISPLAY_ID = 0

        // Without it, a live wallpaper can only be set with the user's consent.
        const val PERMISSION_SET_WALLPAPER_COMPONENT =
            "android.permission.SET_WALLPAPER_COMPONENT"
    }
}
