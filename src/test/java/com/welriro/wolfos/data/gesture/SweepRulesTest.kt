package com.welriro.wolfos.data.gesture

import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind
import com.welriro.wolfos.data.gesture.TouchSwipeDetector.Companion.ABS_MT_POSITION_X
import com.welriro.wolfos.data.gesture.TouchSwipeDetector.Companion.ABS_MT_POSITION_Y
import com.welriro.wolfos.data.gesture.TouchSwipeDetector.Companion.ABS_MT_SLOT
import com.welriro.wolfos.data.gesture.TouchSwipeDetector.Companion.ABS_MT_TRACKING_ID
import com.welriro.wolfos.data.gesture.TouchSwipeDetector.Companion.EV_ABS
import com.welriro.wolfos.data.gesture.TouchSwipeDetector.Companion.EV_SYN
import com.welriro.wolfos.data.gesture.TouchSwipeDetector.Companion.SYN_REPORT
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What the sweep daemon and the screen swipe rest on: raw events, the detector, the panel match. */
class SweepRulesTest {

    /** Raw 64-bit input_event records, as the daemon reads them from /dev/input. */
    private class Events {
        val buf: ByteBuffer = ByteBuffer.allocate(24 * 200).order(ByteOrder.LITTLE_ENDIAN)
        fun ev(type: Int, code: Int, value: Int) = apply {
            buf.putLong(0).putLong(0).putShort(type.toShort()).putShort(code.toShort()).putInt(value)
        }
        fun syn() = ev(EV_SYN, SYN_REPORT, 0)
        fun finger(slot: Int, x: Int, y: Int) = ev(EV_ABS, ABS_MT_SLOT, slot).ev(EV_ABS, ABS_MT_POSITION_X, x).ev(EV_ABS, ABS_MT_POSITION_Y, y)
        fun bytes() = buf.array().copyOf(buf.position())
    }

    /** Feeds [bytes] in awkward chunks, as reads may split records, and collects the sweeps. */
    private fun sweeps(bytes: ByteArray, fingers: Int, minTravel: Int = 383): List<SwipeDirection> {
        val detector = TouchSwipeDetector(minTravel, fingers)
        val reader = InputEventReader(InputEventReader.sizeFor(true))
        val out = mutableListOf<SwipeDirection>()
        val sink = InputEventSink { t, c, v -> detector.onEvent(t, c, v)?.let { out += it } }
        bytes.toList().chunked(37).forEach { chunk -> reader.feed(chunk.toByteArray(), chunk.size, sink) }
        return out
    }

    private fun threeFingerSweep(dx: Int, dy: Int = 0) = Events().apply {
        for (s in 0..2) ev(EV_ABS, ABS_MT_SLOT, s).ev(EV_ABS, ABS_MT_TRACKING_ID, 10 + s)
        for (s in 0..2) finger(s, 1000 + s * 50, 300)
        syn()
        for (step in 1..4) {
            for (s in 0..2) finger(s, 1000 + s * 50 + dx * step / 4, 300 + dy * step / 4)
            syn()
        }
        for (s in 0..2) ev(EV_ABS, ABS_MT_SLOT, s).ev(EV_ABS, ABS_MT_TRACKING_ID, -1)
        syn()
    }.bytes()

    @Test fun aThreeFingerSweepFromRawEventsIsOneSwipeItsWay() {
        assertEquals(listOf(SwipeDirection.LEFT), sweeps(threeFingerSweep(-500), fingers = 3))
        assertEquals(listOf(SwipeDirection.RIGHT), sweeps(threeFingerSweep(500), fingers = 3))
        // Too short, too steep, or another finger count: nothing.
        assertEquals(emptyList<SwipeDirection>(), sweeps(threeFingerSweep(-300), fingers = 3))
        assertEquals(emptyList<SwipeDirection>(), sweeps(threeFingerSweep(-500, dy = 300), fingers = 3))
        assertEquals(emptyList<SwipeDirection>(), sweeps(threeFingerSweep(-500), fingers = 2))
        // Twice the same sweep after the lift: twice.
        assertEquals(2, sweeps(threeFingerSweep(-500) + threeFingerSweep(-500), fingers = 3).size)
    }

    @Test fun getEventTextDrivesTheSameDetector() {
        val d = TouchSwipeDetector(100, 2)
        val lines = listOf(
            "ABS_MT_SLOT" to "00000000", "ABS_MT_TRACKING_ID" to "00000001", "ABS_MT_POSITION_X" to "00000200",
            "ABS_MT_SLOT" to "00000001", "ABS_MT_TRACKING_ID" to "00000002", "ABS_MT_POSITION_X" to "00000300",
            "SYN_REPORT" to "00000000",
            "ABS_MT_SLOT" to "00000000", "ABS_MT_POSITION_X" to "00000100",
            "ABS_MT_SLOT" to "00000001", "ABS_MT_POSITION_X" to "00000200",
        )
        lines.forEach { (c, v) -> assertNull(d.onEvent(c, v)) }
        assertEquals(SwipeDirection.LEFT, d.onEvent("SYN_REPORT", "00000000"))
        assertNull(d.onEvent("SYN_REPORT", "00000000"))
        assertNull(d.onEvent("KEY_NEXTSONG", "DOWN"))
    }

    @Test fun daemonLinesAndPanelsMatchTheScreens() {
        assertEquals("/dev/input/event2" to SwipeDirection.LEFT, ScreenSwipeController.parseSweep("SWEEP /dev/input/event2 LEFT"))
        assertNull(ScreenSwipeController.parseSweep("SWEEP /dev/input/event2 left"))
        assertNull(ScreenSwipeController.parseSweep("READY pid=1 panels=1"))
        assertNull(ScreenSwipeController.parseSweep("SWEEP  /dev/input/event2 LEFT"))

        val listing = """
            add device 1: /dev/input/event2
              name:     "center"
                ABS (0003): ABS_MT_POSITION_X     : value 0, min 0, max 1919, fuzz 0
            add device 2: /dev/input/event3
              name:     "rear"
                ABS (0003): ABS_MT_POSITION_X     : value 0, min 0, max 1600, fuzz 0
            add device 3: /dev/input/event4
              name:     "keys"
        """.trimIndent()
        val devices = parseTouchDevices(listing)
        assertEquals(listOf(TouchDevice("/dev/input/event2", "center", 1919), TouchDevice("/dev/input/event3", "rear", 1600)), devices)
        fun display(id: Int, kind: DisplayKind, w: Int) = CarDisplay(id, kind, "d$id", w, 720, id == 0, true)
        val displays = listOf(
            display(0, DisplayKind.CENTER_STACK, 1920), display(1, DisplayKind.DRIVER_CLUSTER, 1600),
            display(2, DisplayKind.PASSENGER, 1600),
        )
        assertEquals(mapOf("/dev/input/event2" to 0, "/dev/input/event3" to 2), mapTouchDevices(devices, displays))
        assertEquals(false, hasAmbiguousWidths(displays))
        // driver -> centre -> passenger, without wrapping.
        assertEquals(2, neighbourTowards(displays, 0, SwipeDirection.RIGHT)?.displayId)
        assertEquals(1, neighbourTowards(displays, 0, SwipeDirection.LEFT)?.displayId)
        assertNull(neighbourTowards(displays, 2, SwipeDirection.RIGHT))
    }
}
