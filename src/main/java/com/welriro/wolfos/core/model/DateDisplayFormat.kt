/*
 * Date display formats, each with its date pattern; looking one up by enum name falls back to the
 * day-first numeric format when the name is null or matches no entry.
 */
package com.welriro.wolfos.core.model

enum class DateDisplayFormat(val pattern: String) {
    NUMERIC_DAY_FIRST("dd/MM/yyyy"),
    NUMERIC_MONTH_FIRST("MM/dd/yyyy"),
    WEEKDAY_SHORT("EEE dd MMM"),
    MONTH_NAME("d MMMM yyyy");

    companion object {
        fun fromName(name: String?): DateDisplayFormat =
            entries.find { it.name == name } ?: NUMERIC_DAY_FIRST
    }
}
