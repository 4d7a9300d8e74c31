package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.CarApp

/**
 * A destructive action waiting on a confirmation dialog before it runs: deleting the app or
 * clearing its data.
 */
internal sealed interface PendingConfirm {
    /**
     * Both actions carry it, so the dialog can name the app either way.
     */
    val app: CarApp

    data class Delete(override val app: CarApp) : PendingConfirm

    data class ClearData(override val app: CarApp) : PendingConfirm
}
