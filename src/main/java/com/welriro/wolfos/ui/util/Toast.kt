package com.welriro.wolfos.ui.util

import android.content.Context
import android.widget.Toast

/** Hiện một Toast qua application context; [isLong] chọn thời lượng dài. */
fun Context.showToast(
    text: String,
    isLong: Boolean = false,
) {
    // Uses the application context, so the toast is not tied to the caller's lifetime.
    Toast.makeText(applicationContext, text, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
}
