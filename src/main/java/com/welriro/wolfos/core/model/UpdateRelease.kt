package com.welriro.wolfos.core.model

/** A published WolfOS app build. */
data class UpdateRelease(
    val versionName: String?,
    val versionCode: Int,
    val channel: String?,
    val changelog: String?,
    val apkUrl: String,
    val sizeBytes: Long?,
    val minSdk: Int?,
    val sha256: String,
    val publishedAt: String?,
)
