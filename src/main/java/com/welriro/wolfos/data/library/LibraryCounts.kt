package com.welriro.wolfos.data.library

/** Totals for a library listing; [images] and [videos] may be absent. */
data class LibraryCounts(
    val total: Int,
    val images: Int? = null,
    val videos: Int? = null,
)
