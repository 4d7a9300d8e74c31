package com.welriro.wolfos.ui.theme

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.welriro.wolfos.core.model.UiMode

/**
 * The active [UiMode]. Defaults to PROFESSIONAL when no value is provided.
 */
val LocalUiMode: ProvidableCompositionLocal<UiMode> = staticCompositionLocalOf { UiMode.PROFESSIONAL }
