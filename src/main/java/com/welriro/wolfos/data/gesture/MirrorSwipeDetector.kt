package com.welriro.wolfos.data.gesture

import kotlin.math.abs

/**
 * Pure multi-touch swipe detector. Fed ONE ABS_MT frame at a time (the id/x/y arrays of every
 * current contact); returns a direction when the frame completes a qualifying horizontal swipe
 * with exactly [fingers] contacts. Fires at most once.
 */
class MirrorSwipeDetector(private val minTravel: Int, private val fingers: Int = 2) {

    private class Contact(val startX: Float, val startY: Float)

    private val contacts = mutableMapOf<Int, Contact>()
    private var fired = false

    fun onFrame(ids: IntArray, xs: FloatArray, ys: FloatArray): SwipeDirection? {
        // Drop lifted contacts so that a reused id starts again from its new position.
        contacts.keys.retainAll(ids.toSet())
        for (i in ids.indices) {
            // The start point is recorded only on first sighting, so travel is measured from
            // touch-down.
            contacts.getOrPut(ids[i]) { Contact(xs[i], ys[i]) }
        }
        // Contacts are still tracked after firing or with the wrong finger count, so start points
        // stay current.
        if (fired || ids.size != fingers) return null

        val dx = FloatArray(ids.size) { xs[it] - contacts.getValue(ids[it]).startX }
        // Every finger must travel at least minTravel, all in the same direction.
        if (dx.any { abs(it) < minTravel }) return null
        if (dx.any { (it > 0) != (dx[0] > 0) }) return null
        // Reject a diagonal: horizontal travel must be at least twice the vertical.
        for (i in ids.indices) {
            val dy = abs(ys[i] - contacts.getValue(ids[i]).startY)
            // For example, dx 300 passes with dy up to 150.
            if (abs(dx[i]) < 2 * dy) return null
        }

        fired = true
        return if (dx[0] > 0) SwipeDirection.RIGHT else SwipeDirection.LEFT
    }
}
