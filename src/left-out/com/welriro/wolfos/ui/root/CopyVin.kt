package com.welriro.wolfos.ui.root

import android.content.ClipData
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

/** Copies the VIN to the clipboard, then sets [copied]. */
internal suspend fun copyVin(clipboard: Clipboard, vin: String, copied: MutableState<Boolean>) {
    clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("VIN", vin)))
    // This runs only after setClipEntry returns, so a copy that throws or is cancelled leaves
    // [copied] unchanged.
    copied.value = true
}
