package com.welriro.wolfos.ui.split

import android.view.Surface
import android.view.SurfaceHolder

private class PaneSurfaceCallback(
    private val onSurfaceChanged: (Surface, Int, Int) -> Unit,
    private val onSurfaceDestroyed: (Surface) -> Unit,
) : SurfaceHolder.Callback {
    /**
     * surfaceChanged always follows creation and carries the size, so nothing is done here.
     */
    override fun surfaceCreated(holder: SurfaceHolder) = Unit
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        onSurfaceChanged(holder.surface, width, height)
    }
    override fun surfaceDestroyed(holder: SurfaceHolder) = onSurfaceDestroyed(holder.surface)
}
