package com.welriro.wolfos.ui.sounds

import androidx.annotation.StringRes

/**
 * One-shot feedback from the sound section: a string resource plus optional
 * format args, turned into a string only when it's displayed.
 */
data class SoundsMessage(@StringRes val text: Int, val args: List<Any> = emptyList())
