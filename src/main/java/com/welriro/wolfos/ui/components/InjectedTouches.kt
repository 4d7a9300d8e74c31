package com.welriro.wolfos.ui.components

import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import kotlin.math.min

private const val ACTION_DOWN = MotionEvent.ACTION_DOWN
private const val ACTION_UP = MotionEvent.ACTION_UP
private const val ACTION_MOVE = MotionEvent.ACTION_MOVE
private const val ACTION_CANCEL = MotionEvent.ACTION_CANCEL
private const val ACTION_POINTER_DOWN = MotionEvent.ACTION_POINTER_DOWN
private const val ACTION_POINTER_UP = MotionEvent.ACTION_POINTER_UP

private const val ACTION_POINTER_ID_SHIFT = MotionEvent.ACTION_POINTER_ID_SHIFT

/**
 * Maps a position inside a box of [boxSize] to the source's [srcW]×[srcH] pixel
 * grid. With [letterbox] the source is fit-scaled and centered in the box,
 * otherwise it is stretched over the whole box. A position outside the
 * displayed area yields `null`, unless [clamp] pulls it onto the nearest edge.
 */
fun mapTouch(offset: Offset, boxSize: IntSize, srcW: Int, srcH: Int, letterbox: Boolean, clamp: Boolean): Offset? {
	if (srcW <= 0 || srcH <= 0) return null
	val w = boxSize.width.takeIf { it > 0 } ?: return null
	val h = boxSize.height.takeIf { it > 0 } ?: return null
	val viewW = w.toFloat()
	val viewH = h.toFloat()
	val (dispW, dispH, offX, offY) =
		if (letterbox) {
			// Fit scaling keeps the aspect ratio. For example, a 100×50 source in a 200×200 box
			// gets scale 2, is shown at 200×100 and sits 50 px down (offY 50).
			val scale = min(viewW / srcW, viewH / srcH)
			FitRect(srcW * scale, srcH * scale, (viewW - srcW * scale) / 2f, (viewH - srcH * scale) / 2f)
		} else {
			FitRect(viewW, viewH, 0f, 0f)
		}
	var x = offset.x - offX
	var y = offset.y - offY
	if (x < 0f || y < 0f || x > dispW || y > dispH) {
		if (!clamp) return null
		x = x.coerceIn(0f, dispW)
		y = y.coerceIn(0f, dispH)
	}
	// A point on the far edge maps to srcW or srcH itself, so the result is held to the last pixel
	// index.
	return Offset(
		(x / dispW * srcW).coerceIn(0f, srcW - 1f),
		(y / dispH * srcH).coerceIn(0f, srcH - 1f)
	)
}

/**
 * Reports each gesture's pointers through [onTouch] as MotionEvent-style
 * actions (down, pointer down/up with the pointer index in the upper bits,
 * move, up, cancel), with coordinates mapped into the source's pixel grid.
 * A gesture whose first press misses the displayed area is ignored.
 */
fun Modifier.injectedTouches(
	srcW: Int,
	srcH: Int,
	letterbox: Boolean,
	onTouch: (action: Int, ids: IntArray, xs: FloatArray, ys: FloatArray, downTime: Long, eventTime: Long) -> Unit
): Modifier = pointerInput(srcW, srcH, letterbox) {
	awaitEachGesture {
		fun send(fingers: List<Finger>, downTime: Long, action: Int, eventTime: Long) {
			onTouch(
				action,
				IntArray(fingers.size) { fingers[it].id },
				FloatArray(fingers.size) { fingers[it].point.x },
				FloatArray(fingers.size) { fingers[it].point.y },
				downTime,
				eventTime
			)
		}

		fun withIndex(action: Int, index: Int): Int = action or (index shl ACTION_POINTER_ID_SHIFT)

		// Presses already consumed by children still start a gesture.
		val down = awaitFirstDown(requireUnconsumed = false)
		// Only the first press is mapped without clamping. If it misses the displayed area, the
		// gesture is dropped and the press is left unconsumed.
		val start = mapTouch(down.position, size, srcW, srcH, letterbox, clamp = false) ?: return@awaitEachGesture
		down.consume()
		val downTime = down.uptimeMillis
		val fingers = mutableListOf(Finger(down.id, 0, start))
		send(fingers, downTime, ACTION_DOWN, downTime)
		var ended = false
		try {
			while (fingers.isNotEmpty()) {
				val event = awaitPointerEvent()
				var moved = false
				for (change in event.changes) {
					val finger = fingers.firstOrNull { it.pointer == change.id }
					if (finger == null) {
						if (!change.pressed) continue
						val point = mapTouch(change.position, size, srcW, srcH, letterbox, clamp = true) ?: continue
						change.consume()
						// Lowest finger id not held by another finger.
						val id = generateSequence(0) { it + 1 }.first { candidate -> fingers.none { it.id == candidate } }
						fingers.add(Finger(change.id, id, point))
						// The new finger is already appended, so its index is lastIndex and the
						// arrays include it.
						send(fingers, downTime, withIndex(ACTION_POINTER_DOWN, fingers.lastIndex), change.uptimeMillis)
					} else if (!change.pressed) {
						change.consume()
						mapTouch(change.position, size, srcW, srcH, letterbox, clamp = true)?.let { finger.point = it }
						if (fingers.size == 1) {
							send(fingers, downTime, ACTION_UP, change.uptimeMillis)
							ended = true
						} else {
							// Sent before removal so the lifting finger still appears at its index
							// in the arrays.
							send(fingers, downTime, withIndex(ACTION_POINTER_UP, fingers.indexOf(finger)), change.uptimeMillis)
						}
						fingers.remove(finger)
					} else {
						change.consume()
						// With clamping, null comes only from an empty box or source, and then the
						// last point stands.
						val point = mapTouch(change.position, size, srcW, srcH, letterbox, clamp = true) ?: finger.point
						if (point != finger.point) {
							finger.point = point
							moved = true
						}
					}
				}
				// One move per event covers all fingers and is sent only when some point actually
				// changed.
				if (moved && fingers.isNotEmpty()) {
					send(fingers, downTime, ACTION_MOVE, event.changes.maxOf { it.uptimeMillis })
				}
			}
		} finally {
			// A gesture torn down before its final up is reported as cancelled.
			if (!ended && fingers.isNotEmpty()) {
				send(fingers, downTime, ACTION_CANCEL, SystemClock.uptimeMillis())
			}
		}
	}
}
