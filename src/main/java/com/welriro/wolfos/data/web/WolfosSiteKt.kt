@file:JvmName("WolfosSiteKt")

package com.welriro.wolfos.data.web

/**
 * Normalize a configured endpoint to the bare site origin. A trailing `/api/v1` or `/api`
 * (and surrounding slashes) is stripped off; idempotent on the bare form.
 */
fun apiBase(configured: String): String =
    configured.trim()
        .trimEnd('/')
        .removeSuffix("/api/v1")
        .removeSuffix("/api")
        .trimEnd('/')

/** Display form of a base URL: strips the scheme. */
fun siteLabel(base: String): String =
    apiBase(base).substringAfter("://").trimEnd('/')
