package com.welriro.wolfos.core.model

/**
 * Result of a VIN-scoped license check.
 */
data class LicenseCheck(
    /** The VIN the check was scoped to. */
    val vin: String,

    /** True when the license is active for this VIN. */
    val active: Boolean,

    /** Plan id, or null. */
    val plan: String?,

    /** Expiry of the entitlement, or null. */
    val expiresAt: Long?,

    /** Entitlement token, or null. */
    val token: String?,

    /** Expiry of [token], or null. */
    val tokenExpiresAt: Long?,

    /** When the check was made, or null. */
    val checkedAt: Long?,

    /** Enabled feature ids, or null. */
    val features: Set<String>? = null,
)
