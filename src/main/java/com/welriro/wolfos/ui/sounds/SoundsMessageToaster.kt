package com.welriro.wolfos.ui.sounds

import android.content.Context
import com.welriro.wolfos.ui.util.showToast
import kotlinx.coroutines.flow.FlowCollector

/** Collects one-shot sound-board feedback and shows it as toasts. */
private class SoundsMessageToaster(private val context: Context) : FlowCollector<SoundsMessage> {
    override suspend fun emit(value: SoundsMessage) {
        // Spreads the args into the format string; an empty list gives the plain resource text.
        context.showToast(context.getString(value.text, *value.args.toTypedArray()), true)
    }
}
