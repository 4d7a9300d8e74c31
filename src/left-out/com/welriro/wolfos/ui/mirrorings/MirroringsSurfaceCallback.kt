/*
 * Hands the holder's current surface to the view model whenever it changes.
 */
package com.welriro.wolfos.ui.mirrorings

import android.view.SurfaceHolder

/** Forwards surface size changes and destruction to the view model. */
internal class MirroringsSurfaceCallback(
    private val viewModel: MirroringsViewModel,
) : SurfaceHolder.Callback {
    /**
     * Nothing is sent on creation; the view model first gets the surface with its width and height
     * in surfaceChanged.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {}

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        viewModel.onSurfaceChanged(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        viewModel.onSurfaceDestroyed(holder.surface)
    }
}
