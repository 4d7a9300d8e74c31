package com.welriro.wolfos.data.update

import com.welriro.wolfos.core.model.UpdateRelease

import org.json.JSONException
import org.json.JSONObject

/**
 * Reading and judging the update answer, kept apart from the network code. Only versionCode, apkUrl and
 * sha256 are required; the other fields are optional and stay null when missing.
 */

/** The release described by [body], or null when it is blank, not JSON, or lacks a required field. */
fun parseLatestRelease(body: String?): UpdateRelease? {
    if (body.isNullOrBlank()) return null
    val json = try {
        JSONObject(body)
    } catch (error: JSONException) {
        return null
    }
    val versionCode = json.intOrNull("versionCode") ?: return null
    val apkUrl = json.text("apkUrl") ?: return null
    val sha256 = json.text("sha256") ?: return null
    // A size of zero or less is kept as null, as if unknown.
    return UpdateRelease(
        versionName = json.text("versionName"),
        versionCode = versionCode,
        channel = json.text("channel"),
        changelog = json.text("changelog"),
        apkUrl = apkUrl,
        sizeBytes = json.longOrNull("sizeBytes")?.takeIf { it > 0 },
        minSdk = json.intOrNull("minSdk"),
        sha256 = sha256,
        publishedAt = json.text("publishedAt"),
    )
}

/** Whether a release is worth offering: yes only for one newer than the build installed. */
fun updateFor(release: UpdateRelease, currentVersionCode: Int): UpdateResult =
    if (release.versionCode > currentVersionCode) {
        UpdateResult.Available(release)
    } else {
        UpdateResult.UpToDate
    }

private fun JSONObject.text(name: String): String? {
    // Missing keys and JSON null both count as absent; a number or blank string also yields null.
    if (isNull(name)) return null
    val value = opt(name)
    return (value as? String)?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Fractions truncate, so 12.9 gives 12; quoted text such as " 12 " is trimmed and parsed.
 */
private fun JSONObject.intOrNull(name: String): Int? =
    when (val value = opt(name)) {
        // A JSON null comes back as JSONObject.NULL, which falls through to else and also yields
        // null.
        null -> null
        else -> when (value) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }
    }

private fun JSONObject.longOrNull(name: String): Long? =
    when (val value = opt(name)) {
        null -> null
        else -> when (value) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }
    }
