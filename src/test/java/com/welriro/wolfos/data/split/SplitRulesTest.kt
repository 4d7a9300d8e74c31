package com.welriro.wolfos.data.split

import com.welriro.wolfos.core.model.Axis
import com.welriro.wolfos.core.model.PaneArrangement
import com.welriro.wolfos.core.model.PaneGrid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the split screen rests on: pane geometry, arrangements, the saved session, pinning and resizing. */
@RunWith(RobolectricTestRunner::class)
class SplitRulesTest {

    @Test
    fun everyArrangementTilesTheCanvasWithItsPanes() {
        for (arrangement in PaneArrangement.entries) {
            val rects = arrangement.grid().rects(1000, 600, 10).map { it.rect }
            assertEquals(arrangement.name, arrangement.panes, rects.size)
            rects.forEach { r -> assertTrue("$arrangement $r", r.left >= 0 && r.top >= 0 && r.right <= 1000 && r.bottom <= 600) }
            // No two panes overlap.
            for (i in rects.indices) for (j in rects.indices) if (i < j) {
                val a = rects[i]; val b = rects[j]
                assertTrue("$arrangement $a $b", a.right <= b.left || b.right <= a.left || a.bottom <= b.top || b.bottom <= a.top)
            }
            // The last track is pinned to the canvas end.
            assertEquals(arrangement.name, 1000, rects.maxOf { it.right })
            assertEquals(arrangement.name, 600, rects.maxOf { it.bottom })
        }
        // A canvas narrower than its dividers still lays out, inside the canvas.
        for (arrangement in PaneArrangement.entries) {
            arrangement.grid().rects(5, 5, 10).forEach { assertTrue(it.rect.right <= 5) }
        }
        // The main pane of MAIN_PLUS_TWO spans both rows.
        val main = PaneArrangement.MAIN_PLUS_TWO.grid().rects(1000, 600, 10).first().rect
        assertEquals(0, main.top)
        assertEquals(600, main.bottom)
    }

    @Test
    fun draggingASeamMovesItWithinItsBounds() {
        val grid = PaneArrangement.TWO_COLUMNS.grid()
        val seam = grid.dividers(1000, 600, 10, 100).single()
        assertEquals(Axis.VERTICAL, seam.axis)
        assertEquals(495, seam.positionPx)
        assertEquals(100, seam.minPx)
        assertEquals(890, seam.maxPx)

        assertEquals(600, grid.dragged(seam, 600, 1000, 600, 10).rects(1000, 600, 10)[0].rect.right)
        // Past its bound the seam stops where the far pane keeps its minimum.
        assertEquals(890, grid.dragged(seam, 2000, 1000, 600, 10).rects(1000, 600, 10)[0].rect.right)
        // A seam bridged by a spanning pane only runs where no pane crosses it.
        val split = PaneArrangement.MAIN_PLUS_TWO.grid().dividers(1000, 600, 10, 100)
        val across = split.single { it.axis == Axis.HORIZONTAL }
        assertTrue("runs over the right column only: $across", across.crossStart > 500)
    }

    @Test
    fun neighboursAndClosingAPane() {
        val pairs = PaneArrangement.QUAD.grid().withPaneIds(listOf(10, 11, 12, 13)).neighbours(1000, 600, 10)
        assertEquals(4, pairs.size)
        assertTrue(pairs.any { it.firstPaneId == 10 && it.secondPaneId == 11 && it.axis == Axis.VERTICAL })
        assertTrue(pairs.any { it.firstPaneId == 10 && it.secondPaneId == 12 && it.axis == Axis.HORIZONTAL })

        val three = PaneArrangement.QUAD.grid().withPaneIds(listOf(10, 11, 12, 13)).without(11)!!
        assertEquals(listOf(10, 12, 13), three.cells.map { it.paneId })
        assertNull(PaneArrangement.SINGLE.grid().without(0))
        // Five or more panes go to three columns.
        assertEquals(3, PaneGrid.rectangular(5).columns.size)
        assertEquals(2, PaneGrid.rectangular(5).rows.size)
    }

    @Test
    fun sessionEncodesAndDecodes() {
        val session = SplitSession(
            PaneArrangement.TWO_COLUMNS,
            listOf(SplitSession.PaneApp("com.example.maps", ".Main"), null),
        )
        assertEquals("TWO_COLUMNS;com.example.maps/.Main;", session.encode())
        assertEquals(session, SplitSession.decode(session.encode()))
        assertEquals(2, SplitSession.decode(session.encode())!!.panes)
        assertNull(SplitSession.decode("NOT_A_LAYOUT;a/b"))
        assertNull(SplitSession.decode("QUAD;a/b;/c"))
        assertNull(SplitSession.decode("QUAD"))
        assertNull(SplitSession.decode(null))
    }

    @Test
    fun pinningGivesUpOnAPaneThatKeepsBouncing() {
        var now = 0L
        val policy = PinPolicy(now = { now })
        repeat(3) { assertFalse(policy.bounced()); now += 5_000 }
        assertTrue("the fourth bounce within 20 s", policy.bounced())

        val spaced = PinPolicy(now = { now })
        repeat(6) { now += 21_000; assertFalse(spaced.bounced()) }
    }

    @Test
    fun resizingIsThrottled() {
        var now = 1_000L
        val throttle = ResizeThrottle(intervalMs = 100, now = { now })
        assertEquals(PaneSize(800, 600), throttle.offer(PaneSize(800, 600)))
        assertNull("an unusable size", throttle.offer(PaneSize(0, 600)))
        assertNull("the size already sent", throttle.offer(PaneSize(800, 600)))
        now += 10
        assertNull("held inside the interval", throttle.offer(PaneSize(700, 600)))
        assertNull(throttle.offer(PaneSize(650, 600)))
        assertNull(throttle.due())
        now += 100
        assertEquals("the newest held size", PaneSize(650, 600), throttle.due())
        now += 1
        assertNull(throttle.offer(PaneSize(640, 600)))
        assertEquals("flush forces it through", PaneSize(640, 600), throttle.flush())
        assertNull(throttle.flush())
        // Dragged back to the size already sent: the size held meanwhile is dropped.
        now += 1
        assertNull(throttle.offer(PaneSize(600, 600)))
        assertNull(throttle.offer(PaneSize(640, 600)))
        now += 100
        assertNull(throttle.due())
        assertNull(throttle.flush())
    }
}
