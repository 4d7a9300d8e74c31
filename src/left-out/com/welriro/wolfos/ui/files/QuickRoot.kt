package com.welriro.wolfos.ui.files

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector

/** One-tap jump target shown on the Files screen. */
private data class QuickRoot(
    @StringRes val labelRes: Int,
    val icon: ImageVector,
    val path: String,
)
