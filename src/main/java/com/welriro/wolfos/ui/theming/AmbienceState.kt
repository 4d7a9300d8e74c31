package com.welriro.wolfos.ui.theming

import com.welriro.wolfos.data.ambience.AmbienceResult

/** State of the ambience sync action in Theming. */
sealed interface AmbienceState {
    data object Idle : AmbienceState
    data object Syncing : AmbienceState
    /**
     * Done carries the sync result; the other states hold no data.
     */
    data class Done(val result: AmbienceResult) : AmbienceState
}
