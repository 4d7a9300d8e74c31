/*
 * Describes one launchable app, with an optional Compose icon.
 */
package com.welriro.wolfos.core.model

import androidx.compose.ui.graphics.ImageBitmap

/** A launchable application. */
data class CarApp(
    val label: String,
    val packageName: String,
    val activityName: String,
    val icon: ImageBitmap?,
    val category: AppCategory = AppCategory.OTHER,
    val isSystem: Boolean = false,
    /** Base APK path. */
    val sourceDir: String? = null,
    val versionName: String? = null,
) {
    /**
     * Package and activity joined by a slash; entries for the same activity share this id whatever
     * their label.
     */
    val id: String get() = "$packageName/$activityName"
}
