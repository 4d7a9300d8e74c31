package com.welriro.wolfos.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.SharedFlow

/** Cách nói lại một [UiMessage] vào Toast (mỗi lần một). */
@Composable
fun UiMessageEffect(messages: SharedFlow<UiMessage>) {
    val context = LocalContext.current
    LaunchedEffect(messages) {
        // Every message uses the default short duration, shown in the order collected.
        messages.collect { context.showToast(it.text(context)) }
    }
}
