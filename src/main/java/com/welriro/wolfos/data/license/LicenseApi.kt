package com.welriro.wolfos.data.license

import com.welriro.wolfos.core.model.LicenseCheck
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The request body for a license check: the VIN and the app version, plus the
 * `brand` as an optional third field that is omitted when null.
 */
internal fun licenseCheckBody(vin: String, appVersion: String, brand: String? = null): String =
    JSONObject()
        .put("vin", vin)
        .put("appVersion", appVersion)
        .also { if (brand != null) it.put("brand", brand) }
        .toString()

/**
 * Parse a license-check body.
 *
 * Returns null if it is not the expected shape.
 */
internal fun parseLicenseCheck(body: String): LicenseCheck? {
    val root = try {
        JSONObject(body)
    } catch (_: JSONException) {
        return null
    }

    // A missing or blank vin rejects the body.
    val vin = root.text("vin") ?: return null
    // A JSON null, a missing key or a non-boolean such as the string "true" rejects the body.
    if (root.isNull("active")) return null
    val active = root.opt("active") as? Boolean ?: return null

    return LicenseCheck(
        vin = vin,
        active = active,
        // These are only read from an active response.
        plan = if (active) root.text("plan") else null,
        expiresAt = if (active) root.instant("expiresAt") else null,
        token = if (active) root.text("token") else null,
        tokenExpiresAt = if (active) root.instant("tokenExpiresAt") else null,
        checkedAt = root.instant("checkedAt"),
        features = if (active) root.optJSONArray("features")?.let(::texts) else null,
    )
}

/** Best-effort read of the server's error envelope; every field may be missing. */
internal fun parseApiError(body: String?): ApiError? {
    if (body.isNullOrBlank()) return null
    val root = try {
        JSONObject(body)
    } catch (_: JSONException) {
        return null
    }
    // An envelope with neither code nor message counts as no error.
    return ApiError(code = root.text("code"), message = root.text("message")).takeIf {
        it.code != null || it.message != null
    }
}

/** Parse an ISO-8601 instant to epoch millis, falling back to an offset date-time. */
internal fun parseInstant(text: String?): Long? {
    if (text.isNullOrBlank()) return null
    // If both parsers fail the result is null, so a bad timestamp never fails the check.
    return runCatching { Instant.parse(text).toEpochMilli() }
        .recoverCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
        .getOrNull()
}

private fun JSONObject.text(name: String): String? {
    // Checked first because opt returns JSONObject.NULL for JSON null; non-strings and blank
    // values also read as null.
    if (isNull(name)) return null
    val value = opt(name) as? String ?: return null
    return value.trim().takeIf { it.isNotEmpty() }
}

private fun JSONObject.instant(name: String): Long? = text(name)?.let(::parseInstant)

private fun texts(array: JSONArray): Set<String> = buildSet {
    for (i in 0 until array.length()) {
        // Non-string and blank entries are dropped; duplicates after trimming collapse into one.
        val value = (array.opt(i) as? String)?.trim()
        if (!value.isNullOrEmpty()) add(value)
    }
}
