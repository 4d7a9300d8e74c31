package com.welriro.wolfos.ui.theme

import androidx.compose.ui.graphics.Color

/** "Connected / sync OK" colors, kept outside the Material3 role scheme. */
data class SuccessColors(
    val success: Color,
    val onSuccess: Color,
    val successContainer: Color,
    val onSuccessContainer: Color,
)
