package com.welriro.wolfos.data.gesture

import kotlin.math.abs
import kotlin.text.toLongOrNull

/** Finger counts a swipe can be set to. */
val SWIPE_FINGER_CHOICES = listOf(2, 3, 4)

const val DEFAULT_SWIPE_FINGERS = 2

/** Horizontal travel has to be at least this many times the vertical drift. */
const val SWIPE_SIDEWAYS_RATIO = 2

const val SWIPE_TRAVEL_DIVISOR = 5

/**
 * Reads a multi-touch device and says which way several fingers travelled.
 *
 * It is driven by kernel input events, or by the same events as `getevent`
 * text. It reports the gesture — left or right — and leaves the action to the
 * caller.
 */
class TouchSwipeDetector(
    private val minTravel: Int,
    private val fingers: Int = DEFAULT_SWIPE_FINGERS,
) {
    private class Contact {
        var startX: Int? = null
        var startY: Int? = null
        var x: Int = 0
        var y: Int = 0
    }

    // slot → contact, filled as fingers go down and emptied as they lift.
    private val contacts = mutableMapOf<Int, Contact>()
    private var slot = 0
    private var fired = false

    /**
     * One kernel event. Returns a direction the moment every tracked finger has
     * moved far enough the same way, or null otherwise.
     */
    fun onEvent(type: Int, code: Int, value: Int): SwipeDirection? = when (type) {
        EV_ABS -> {
            when (code) {
                // Which finger the coordinates that follow belong to.
                ABS_MT_SLOT -> slot = value
                // A negative tracking id is a finger lifting.
                ABS_MT_TRACKING_ID ->
                    if (value < 0) contacts.remove(slot) else contacts.getOrPut(slot) { Contact() }
                ABS_MT_POSITION_X -> {
                    // A position can create a contact before any tracking id arrives for its slot.
                    val contact = contacts.getOrPut(slot) { Contact() }
                    contact.x = value
                    if (contact.startX == null) contact.startX = value
                }
                ABS_MT_POSITION_Y -> {
                    val contact = contacts.getOrPut(slot) { Contact() }
                    contact.y = value
                    if (contact.startY == null) contact.startY = value
                }
                else -> null
            }
            // Every EV_ABS event yields null; only a SYN_REPORT can report a swipe.
            null
        }
        // The frame is complete: this is where the fingers have all landed.
        EV_SYN -> if (code == SYN_REPORT) judge() else null
        // The last finger leaving ends it.
        EV_KEY -> if (code == BTN_TOUCH && value == 0) clear().let { null } else null
        else -> null
    }

    /**
     * The same feed as `getevent` text: event names for the codes, and `UP`,
     * `DOWN` or a hexadecimal number for the value. Unknown names and
     * unreadable values are ignored.
     */
    fun onEvent(code: String, value: String): SwipeDirection? {
        val (type, eventCode) = EVENT_NAMES[code] ?: return null
        // getevent prints 32-bit values, so "ffffffff" parses to 4294967295 and toInt wraps it to
        // -1, which reads as a finger lifting.
        val eventValue = when (value) {
            "UP" -> 0
            "DOWN" -> 1
            else -> valueOf(value) ?: return null
        }
        return onEvent(type, eventCode, eventValue)
    }

    private fun judge(): SwipeDirection? {
        // Still nothing, or the lift that empties the set. Re-arm for the next.
        if (contacts.isEmpty()) {
            fired = false
            return null
        }
        // A held swipe reports every frame; a held hand is not several swipes.
        if (fired) return null
        // Only fingers that have reported a horizontal position count.
        val tracked = contacts.values.filter { it.startX != null }
        // Exactly the chosen count: a swipe with extra fingers never fires.
        if (tracked.size != fingers) return null

        // The return inside map leaves judge itself with null, not just the lambda; after the
        // filter above, startX is never null here.
        val travels = tracked.map { it.x - (it.startX ?: return null) }
        // Every finger has to have travelled far enough.
        if (travels.any { abs(it) < minTravel }) return null
        // And all the same way.
        if (travels.any { (it > 0) != (travels.first() > 0) }) return null
        // And sideways rather than up or down.
        if (tracked.zip(travels).any { (contact, dx) -> !isSideways(dx, contact) }) return null

        // Stays set until the contacts empty or BTN_TOUCH is released.
        fired = true
        return if (travels.first() > 0) SwipeDirection.RIGHT else SwipeDirection.LEFT
    }

    private fun isSideways(dx: Int, contact: Contact): Boolean {
        // A finger with no Y report gets a drift of 0, so it never fails the sideways test.
        val dy = abs(contact.y - (contact.startY ?: contact.y))
        // With the ratio of 2, dx 300 passes against dy up to 150; dy 160 needs 320.
        return abs(dx) >= dy * SWIPE_SIDEWAYS_RATIO
    }

    private fun clear() {
        contacts.clear()
        fired = false
        // Coordinates sent before any ABS_MT_SLOT go to slot 0.
        slot = 0
    }

    // getevent prints values in hexadecimal.
    private fun valueOf(value: String): Int? = value.toLongOrNull(16)?.toInt()

    companion object {
        const val EV_SYN = 0
        const val EV_KEY = 1
        const val EV_ABS = 3
        const val SYN_REPORT = 0
        const val BTN_TOUCH = 0x14A
        const val ABS_MT_SLOT = 0x2F
        const val ABS_MT_POSITION_X = 0x35
        const val ABS_MT_POSITION_Y = 0x36
        const val ABS_MT_TRACKING_ID = 0x39

        /** getevent's names for the codes above. */
        private val EVENT_NAMES = mapOf(
            "SYN_REPORT" to (EV_SYN to SYN_REPORT),
            "BTN_TOUCH" to (EV_KEY to BTN_TOUCH),
            "ABS_MT_SLOT" to (EV_ABS to ABS_MT_SLOT),
            "ABS_MT_TRACKING_ID" to (EV_ABS to ABS_MT_TRACKING_ID),
            "ABS_MT_POSITION_X" to (EV_ABS to ABS_MT_POSITION_X),
            "ABS_MT_POSITION_Y" to (EV_ABS to ABS_MT_POSITION_Y),
        )
    }
}
