package com.welriro.wolfos.data.sound

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback: a level pinned near full scale for 300 ms halves the gain, down to an eighth. */
@RunWith(RobolectricTestRunner::class)
class HowlGuardTest {
    private fun feed(guard: Megaphone.HowlGuard, level: Float, chunks: Int) = (1..chunks).count { guard.hear(level, 480) }

    @Test fun aPinnedLevelHalvesTheGainDownToAnEighth() {
        val guard = Megaphone.HowlGuard()
        assertEquals(0, feed(guard, 0.95f, 29))
        assertTrue(guard.hear(0.95f, 480))
        assertEquals(0.5f, guard.gain, 0f)
        assertEquals(2, feed(guard, 0.95f, 60))
        assertEquals(0.125f, guard.gain, 0f)
        assertEquals(0, feed(guard, 0.95f, 60))
        assertEquals(0.125f, guard.gain, 0f)
    }

    @Test fun oneQuietChunkStartsTheCountAgain() {
        val guard = Megaphone.HowlGuard()
        feed(guard, 0.95f, 29)
        assertFalse(guard.hear(0.5f, 480))
        assertEquals(0, feed(guard, 0.95f, 29))
        assertEquals(1f, guard.gain, 0f)
    }
}
