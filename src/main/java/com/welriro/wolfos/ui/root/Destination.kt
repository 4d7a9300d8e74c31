/*
 * Lists the app's sections as enum entries, each pairing a string resource for its tab title with
 * a filled Material icon. Declaration order sets each entry's ordinal and the order that entries
 * and values() return.
 */
package com.welriro.wolfos.ui.root

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Airplay
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.ui.graphics.vector.ImageVector

import com.welriro.wolfos.R

/** The app's sections, each with its tab title and icon. */
internal enum class Destination(@StringRes val titleRes: Int, val icon: ImageVector) {
    /**
     * The first declared entry, so its ordinal is 0; moving entries changes every later ordinal.
     */
    DASHBOARD(R.string.tab_dashboard, Icons.Filled.Dashboard),
    ENGINE(R.string.tab_engine, Icons.Filled.GraphicEq),
    SOUNDS(R.string.tab_sounds, Icons.Filled.Campaign),
    APPS(R.string.tab_apps, Icons.Filled.Apps),
    /**
     * This entry's name is spelled in mixed case, so name() returns "Mirroring" and valueOf needs
     * that exact spelling.
     */
    Mirroring(R.string.tab_mirrorings, Icons.Filled.Airplay),
    WALLPAPER(R.string.tab_wallpaper, Icons.Filled.Wallpaper),
    LIBRARY(R.string.tab_library, Icons.Filled.Storefront),
    FILES(R.string.tab_files, Icons.Filled.Folder),
    THEMING(R.string.tab_theming, Icons.Filled.Palette),
    SETTINGS(R.string.tab_settings, Icons.Filled.Settings),
}
