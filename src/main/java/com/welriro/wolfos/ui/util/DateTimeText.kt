package com.welriro.wolfos.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.intl.Locale
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date

/**
 * At this interval, patterns that show seconds can lag by up to 20 s.
 */
private const val TICK_MS = 20_000L

/** A date-time string for [pattern] that re-formats every ~20 s, for live readouts. */
@Composable
fun rememberTickingDateTime(pattern: String): State<String> {
    val format = rememberFormatter(pattern)
    // Keyed on format, so a new pattern or locale restarts the loop at once.
    return produceState(initialValue = format.format(Date()), format) {
        while (true) {
            value = format.format(Date())
            delay(TICK_MS)
        }
    }
}

/**
 * A one-shot sample of [pattern], formatted once per pattern and locale.
 */
@Composable
fun rememberDateTimeSample(pattern: String): String {
    val format = rememberFormatter(pattern)
    return remember(format) { format.format(Date()) }
}

@Composable
private fun rememberFormatter(pattern: String): SimpleDateFormat {
    // Keying on the tag string rebuilds the formatter when the system locale changes.
    val localeTag = Locale.current.toLanguageTag()
    return remember(pattern, localeTag) {
        SimpleDateFormat(pattern, java.util.Locale.forLanguageTag(localeTag))
    }
}
