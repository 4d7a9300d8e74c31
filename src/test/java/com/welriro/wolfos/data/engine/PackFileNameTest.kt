package com.welriro.wolfos.data.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A pack file's name carries its engine speed and whether it was recorded off load. */
@RunWith(RobolectricTestRunner::class)
class PackFileNameTest {
    @Test fun speedsAndLoadComeFromTheName() {
        assertEquals(3000f to true, PackFileName.parse("3000.wav", 800f))
        assertEquals(1500f to true, PackFileName.parse("pull_1.5k.mp3", 800f))
        assertEquals(2000f to false, PackFileName.parse("2K_off.ogg", 800f))
        assertEquals(4000f to false, PackFileName.parse("decel 4000.flac", 800f))
        // "off" inside a word is not the word off.
        assertEquals(4000f to true, PackFileName.parse("offset_4000.wav", 800f))
        // A speed wins over idle; idle alone takes the profile's idle.
        assertEquals(800f to true, PackFileName.parse("idle.wav", 800f))
        assertEquals(1200f to true, PackFileName.parse("idle_1200.wav", 800f))
    }

    @Test fun namesWithoutAPlausibleSpeedAreRefused() {
        assertNull(PackFileName.parse("engine.wav", 800f))
        assertNull(PackFileName.parse("take_2.wav", 800f))
        assertNull(PackFileName.parse("99000.wav", 800f))
    }

    @Test fun onlyAudioExtensionsCount() {
        assertTrue(PackFileName.isAudio("a.OPUS"))
        assertTrue(PackFileName.isAudio("3000.m4a"))
        assertFalse(PackFileName.isAudio("pack.zip"))
        assertFalse(PackFileName.isAudio("readme"))
    }
}
