package com.welriro.wolfos.ui.settings

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** One chapter of the guide: an icon, a title, a one‑line [summaryRes] and a list of [pointsRes]. */
internal data class GuideChapter(
    val icon: ImageVector,
    @StringRes val titleRes: Int,
    @StringRes val summaryRes: Int,
    val pointsRes: Int,
)
