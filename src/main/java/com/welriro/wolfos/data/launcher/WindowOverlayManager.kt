package com.welriro.wolfos.data.launcher

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The bar drawn over a windowed (freeform) app: its label, dragged to move the window, and a close
 * button. One bar per window instance, on the window's display, as an application overlay (needs
 * the draw-over-apps permission; without it no bar is shown).
 */
class WindowOverlayManager(private val context: Context) {

    private val handler = Handler(Looper.getMainLooper())
    private val bars = mutableMapOf<String, Bar>()

    private class Bar(val windowManager: WindowManager, val view: View)

    fun show(
        instanceId: String,
        appLabel: String,
        initialBounds: Rect,
        displayId: Int,
        onBoundsChanged: (Rect) -> Unit,
        onClose: () -> Unit,
    ) {
        handler.post { showNow(instanceId, appLabel, initialBounds, displayId, onBoundsChanged, onClose) }
    }

    fun hide(instanceId: String) {
        handler.post { hideNow(instanceId) }
    }

    private fun showNow(
        instanceId: String,
        appLabel: String,
        initialBounds: Rect,
        displayId: Int,
        onBoundsChanged: (Rect) -> Unit,
        onClose: () -> Unit,
    ) {
        hideNow(instanceId)
        if (!Settings.canDrawOverlays(context)) return
        val display = context.getSystemService(DisplayManager::class.java)?.getDisplay(displayId) ?: return
        val displayContext = context.createDisplayContext(display)
        val windowManager = displayContext.getSystemService(WindowManager::class.java) ?: return
        val barHeight = (BAR_HEIGHT_DP * displayContext.resources.displayMetrics.density).toInt()

        val params = WindowManager.LayoutParams(
            initialBounds.width(),
            barHeight,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = initialBounds.left
            y = (initialBounds.top - barHeight).coerceAtLeast(0)
        }

        val title = TextView(displayContext).apply {
            text = appLabel
            setTextColor(Color.WHITE)
            setPadding(barHeight / 3, 0, 0, 0)
            gravity = Gravity.CENTER_VERTICAL
        }
        val close = TextView(displayContext).apply {
            text = "\u2715"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setOnClickListener {
                hideNow(instanceId)
                onClose()
            }
        }
        val bar = LinearLayout(displayContext).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(BAR_COLOR)
            addView(title, LinearLayout.LayoutParams(0, barHeight, 1f))
            addView(close, LinearLayout.LayoutParams(barHeight, barHeight))
        }
        title.setOnTouchListener(DragListener(windowManager, bar, params, barHeight, initialBounds, onBoundsChanged))

        runCatching { windowManager.addView(bar, params) }
            .onSuccess { bars[instanceId] = Bar(windowManager, bar) }
            .onFailure { Log.w(TAG, "window bar not shown: ${it.message}") }
    }

    private fun hideNow(instanceId: String) {
        val bar = bars.remove(instanceId) ?: return
        runCatching { bar.windowManager.removeView(bar.view) }
    }

    /** Moves the bar with the finger; on release the window is moved to sit under it. */
    private class DragListener(
        private val windowManager: WindowManager,
        private val bar: View,
        private val params: WindowManager.LayoutParams,
        private val barHeight: Int,
        bounds: Rect,
        private val onBoundsChanged: (Rect) -> Unit,
    ) : View.OnTouchListener {
        private val bounds = Rect(bounds)
        private var downX = 0f
        private var downY = 0f
        private var startX = 0
        private var startY = 0

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX
                    downY = event.rawY
                    startX = params.x
                    startY = params.y
                }
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (event.rawX - downX).toInt()
                    params.y = (startY + (event.rawY - downY).toInt()).coerceAtLeast(0)
                    runCatching { windowManager.updateViewLayout(bar, params) }
                }
                MotionEvent.ACTION_UP -> {
                    if (params.x != startX || params.y != startY) {
                        bounds.offsetTo(params.x, params.y + barHeight)
                        onBoundsChanged(Rect(bounds))
                    }
                }
            }
            return true
        }
    }

    private companion object {
        const val TAG = "WindowOverlay"
        const val BAR_HEIGHT_DP = 36
        const val BAR_COLOR = 0xE0202428.toInt()
    }
}
