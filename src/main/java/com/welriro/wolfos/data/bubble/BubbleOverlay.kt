package com.welriro.wolfos.data.bubble

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import com.welriro.wolfos.R
import com.welriro.wolfos.data.settings.SettingsRepository.BubblePlace
import kotlin.math.abs

/**
 * The floating bubble drawn over other apps: the app's icon, which brings the app back when
 * tapped and moves when dragged, and the two screen actions under it (bring the other screen's
 * apps here, clear the other screen).
 *
 * Runs on the main thread only.
 */
object BubbleOverlay {

    /** Where the bubble was last put in this process; null until it is moved or once forgotten. */
    @Volatile private var place: BubblePlace? = null

    private var view: View? = null

    fun canDraw(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** Forgets the place kept in memory, so the next show starts from the stored one or the default. */
    fun forgetPlace() {
        place = null
    }

    val isShown: Boolean get() = view?.visibility == View.VISIBLE

    /**
     * Shows the bubble at the place it was last put ([stored] when this process has none yet),
     * adding it on first use.
     */
    fun show(
        context: Context,
        stored: BubblePlace?,
        onOpen: () -> Unit,
        onBringHere: () -> Unit,
        onClear: () -> Unit,
        onMoved: (BubblePlace) -> Unit,
    ) {
        val current = view
        if (current != null) {
            current.visibility = View.VISIBLE
            return
        }
        val windows = context.getSystemService(WindowManager::class.java)!!
        val at = place ?: stored ?: BubblePlace(DEFAULT_X, DEFAULT_Y)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            gravity = Gravity.TOP or Gravity.START
            x = at.x
            y = at.y
        }
        val size = (BUTTON_DP * context.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val icon = ImageView(context).apply { setImageResource(R.mipmap.ic_launcher) }
        val bring = ImageView(context).apply {
            setImageResource(R.drawable.ic_bubble_move)
            setOnClickListener { onBringHere() }
        }
        val clear = ImageView(context).apply {
            setImageResource(R.drawable.ic_bubble_clear)
            setOnClickListener { onClear() }
        }
        layout.addView(icon, LinearLayout.LayoutParams(size, size))
        layout.addView(bring, LinearLayout.LayoutParams(size, size))
        layout.addView(clear, LinearLayout.LayoutParams(size, size))
        icon.setOnTouchListener(dragger(context, windows, layout, params, onOpen, onMoved))
        windows.addView(layout, params)
        view = layout
    }

    /** Keeps the bubble but stops drawing it, while one of the app's activities is started. */
    fun hide() {
        view?.visibility = View.GONE
    }

    /** Takes the bubble off the screen. */
    fun remove(context: Context) {
        val current = view ?: return
        view = null
        runCatching { context.getSystemService(WindowManager::class.java)!!.removeView(current) }
    }

    /** A drag moves the bubble and remembers where it was left; a touch without one is a tap. */
    @SuppressLint("ClickableViewAccessibility")
    private fun dragger(
        context: Context,
        windows: WindowManager,
        layout: View,
        params: WindowManager.LayoutParams,
        onOpen: () -> Unit,
        onMoved: (BubblePlace) -> Unit,
    ): View.OnTouchListener {
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        var downX = 0f
        var downY = 0f
        var startX = 0
        var startY = 0
        var dragging = false
        return View.OnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.rawX; downY = event.rawY
                    startX = params.x; startY = params.y
                    dragging = false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downX
                    val dy = event.rawY - downY
                    if (!dragging && (abs(dx) > slop || abs(dy) > slop)) dragging = true
                    if (dragging) {
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        runCatching { windows.updateViewLayout(layout, params) }
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        val moved = BubblePlace(params.x, params.y)
                        place = moved
                        onMoved(moved)
                    } else {
                        onOpen()
                    }
                }
            }
            true
        }
    }

    private const val DEFAULT_X = 24
    private const val DEFAULT_Y = 160
    private const val BUTTON_DP = 56
}
