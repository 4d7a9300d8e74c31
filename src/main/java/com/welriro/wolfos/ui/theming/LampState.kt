package com.welriro.wolfos.ui.theming

import com.welriro.wolfos.core.model.AmbientLampState

/** What the Theming screen's lamp controls render from. */
sealed interface LampState {
    data object Loading : LampState
    /**
     * Only Ready carries an AmbientLampState; the other states have no lamp data.
     */
    data class Ready(val lamp: AmbientLampState) : LampState

    /** No lamp state is available. */
    data object Unavailable : LampState
}
