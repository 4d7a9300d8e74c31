package com.welriro.wolfos.core.model

/**
 * A sideloadable app from the app catalog.
 */
data class LibraryApp(
    val id: String,
    val name: String,
    /** Package id of the app, if known. */
    val packageName: String?,
    val versionName: String?,
    val category: String?,
    val sizeBytes: Long?,
    val iconUrl: String?,
    val apkUrl: String,
    val description: String?,
    /** Build versionCode. */
    val versionCode: Long? = null,
    /** Expected SHA-256 of the APK. */
    val sha256: String? = null,
)
