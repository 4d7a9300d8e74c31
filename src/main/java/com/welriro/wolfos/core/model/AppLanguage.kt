/*
 * Supported languages, each keyed by its base tag.
 */
package com.welriro.wolfos.core.model

enum class AppLanguage(val tag: String) {
    ENGLISH("en"), ARABIC("ar");

    companion object {
        /**
         * The region suffix and case are dropped, so "AR-eg" gives ARABIC, while null or any
         * unmatched tag gives ENGLISH.
         */
        fun fromTag(tag: String?): AppLanguage =
            entries.firstOrNull { it.tag == tag?.substringBefore('-')?.lowercase() } ?: ENGLISH
    }
}
