package com.welriro.wolfos.data.license

import java.util.Locale

/**
 * Vehicle identification numbers: 17 characters, digits `0–9` and the capital letters A–Z
 * except `I`, `O` and `Q`.
 */
object Vin {
    const val LENGTH = 17

    /**
     * Anchored, so the whole string must be 17 allowed characters; the ranges A-H, J-N, P and R-Z
     * leave out I, O and Q.
     */
    private val PATTERN = Regex("^[A-HJ-NPR-Z0-9]{$LENGTH}$")

    /** A VIN standing on its own in the middle of other text. */
    private val EMBEDDED = Regex("(?<![A-Za-z0-9])[A-HJ-NPR-Z0-9]{$LENGTH}(?![A-Za-z0-9])")

    /**
     * Only whitespace and hyphens are dropped, e.g. "ab-cd 12" normalizes to "ABCD12".
     */
    private val SEPARATORS = Regex("[\\s-]")

    /** Upper-cases [raw] and drops whitespace and dashes. */
    fun normalize(raw: String): String = raw.uppercase(Locale.ROOT).replace(SEPARATORS, "")

    /**
     * No normalizing here: lowercase or spaced input fails, so raw text should go through parse.
     */
    fun isValid(vin: String): Boolean = PATTERN.matches(vin)

    /** The VIN in its canonical form, or null when [raw] is not a plausibly valid VIN. */
    fun parse(raw: String?): String? = raw?.let { normalize(it).takeIf { vin -> isValid(vin) } }

    /** VIN lifted out of a longer string (a scanned QR payload, a clipboard); null if absent or ambiguous. */
    fun findIn(text: String): String? =
        parse(text.trim())
            ?: EMBEDDED.findAll(text)
                .map { it.value }
                .toSet()
                .singleOrNull()

    /**
     * The VIN shortened to its first six and last four characters; a shorter string gives only
     * the ellipsis.
     */
    fun masked(vin: String): String =
        if (vin.length < LENGTH) "…" else "${vin.take(6)}…${vin.takeLast(4)}"
}
