/*
 * Clock display formats with their time patterns; a null or unmatched stored name falls back to
 * the 24-hour format.
 */
package com.welriro.wolfos.core.model

enum class ClockFormat(val pattern: String) {
    HOUR_24("HH:mm"),
    HOUR_12("h:mm a");

    companion object {
        fun fromName(name: String?): ClockFormat =
            entries.find { it.name == name } ?: HOUR_24
    }
}
