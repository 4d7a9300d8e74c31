package com.welriro.wolfos.core.model

/**
 * Cached license verdict for [vin]. [features] may be null.
 */
data class CachedLicense(
    val vin: String,
    val active: Boolean,
    val plan: String?,
    val expiresAt: Long?,
    val token: String?,
    val until: Long,
    val checkedAt: Long,
    val features: Set<String>? = null,
)
