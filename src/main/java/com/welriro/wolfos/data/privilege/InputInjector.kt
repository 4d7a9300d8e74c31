package com.welriro.wolfos.data.privilege

import android.annotation.SuppressLint
import android.os.Build
import android.os.SystemClock
import android.view.InputDevice
import android.view.InputEvent
import android.view.MotionEvent
import java.lang.reflect.Method

/**
 * Injects touch events into a display from a privileged process (shell or root), through the
 * hidden `InputManager(Global).injectInputEvent(event, mode)` and `MotionEvent.setDisplayId`.
 */
class InputInjector private constructor(
    private val manager: Any,
    private val inject: Method,
    private val setDisplayId: Method,
) {

    /** One pointer (id 0) at ([x], [y]). */
    fun touch(displayId: Int, action: Int, x: Float, y: Float, downTime: Long, eventTime: Long): Boolean =
        touch(displayId, action, intArrayOf(0), floatArrayOf(x), floatArrayOf(y), downTime, eventTime)

    /**
     * Several pointers: [ids], [xs] and [ys] run in parallel. [action] is a full MotionEvent
     * action (pointer index included for POINTER_DOWN/UP).
     */
    fun touch(
        displayId: Int,
        action: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        downTime: Long,
        eventTime: Long,
    ): Boolean {
        val count = minOf(ids.size, xs.size, ys.size)
        if (count == 0) return false
        val properties = Array(count) { i ->
            MotionEvent.PointerProperties().apply {
                id = ids[i]
                toolType = MotionEvent.TOOL_TYPE_FINGER
            }
        }
        val coords = Array(count) { i ->
            MotionEvent.PointerCoords().apply {
                x = xs[i]
                y = ys[i]
                pressure = 1f
                size = 1f
            }
        }
        val event = MotionEvent.obtain(
            downTime, if (eventTime > 0) eventTime else SystemClock.uptimeMillis(),
            action, count, properties, coords,
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
        )
        return try {
            setDisplayId.invoke(event, displayId)
            inject.invoke(manager, event, INJECT_ASYNC) as? Boolean ?: false
        } catch (e: Exception) {
            false
        } finally {
            event.recycle()
        }
    }

    companion object {
        /** InputManager.INJECT_INPUT_EVENT_MODE_ASYNC. */
        private const val INJECT_ASYNC = 0

        /** The injector, or null where the hidden input API is not reachable. */
        @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
        fun resolve(): InputInjector? = runCatching {
            val manager: Any = if (Build.VERSION.SDK_INT >= 34) {
                Class.forName("android.hardware.input.InputManagerGlobal")
                    .getDeclaredMethod("getInstance").invoke(null)
            } else {
                android.hardware.input.InputManager::class.java
                    .getDeclaredMethod("getInstance").invoke(null)
            } ?: return null
            val inject = manager.javaClass.getMethod(
                "injectInputEvent", InputEvent::class.java, Int::class.javaPrimitiveType
            )
            val setDisplayId = MotionEvent::class.java.getMethod("setDisplayId", Int::class.javaPrimitiveType)
            InputInjector(manager, inject, setDisplayId)
        }.getOrNull()
    }
}
