package com.welriro.wolfos.data.sound

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.core.model.BuiltInSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/**
 * The sound board plays built-in and custom sounds on the chosen speakers. The outside speaker's
 * switch is a recording double here; the real one runs the car's probe (stubs/device).
 */
@RunWith(RobolectricTestRunner::class)
class SoundBoardTest {
    private class Switch(var answer: Boolean = true) : OutsideSwitch {
        val calls = mutableListOf<Boolean>()
        override suspend fun switch(on: Boolean): Boolean { calls += on; return answer }
    }

    private class Memory : OutsideMemory {
        override suspend fun leftOn() = false
        override suspend fun setLeftOn(on: Boolean) {}
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val switch = Switch()
    private val router = OutsideSpeakerRouter(switch, Memory(), CoroutineScope(SupervisorJob() + Dispatchers.IO), lingerMs = 100)
    private lateinit var library: SoundLibrary
    private lateinit var board: SoundBoard

    @Before fun setUp() {
        // Every file plays for ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        library = SoundLibrary(app)
        board = SoundBoard(app, library, router)
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test fun aBuiltInSoundPlaysAndStopsInsideAndOutside() = runBlocking {
        val horn = BoardSound.BuiltIn(BuiltInSound.CAR_HORN)
        var failed = false
        board.toggle(horn, SpeakerRoute.INSIDE, 0.5f) { failed = true }
        assertEquals(setOf(horn.key), board.playing.value)
        assertTrue("inside leaves the outside speaker alone", switch.calls.isEmpty())
        board.toggle(horn, SpeakerRoute.INSIDE, 0.5f) { failed = true }
        assertTrue(board.playing.value.isEmpty())

        board.toggle(horn, SpeakerRoute.BOTH, 1f) { failed = true }
        assertEquals(setOf(horn.key), board.playing.value)
        assertEquals(OutsideState.ON, router.state.value)
        board.stopAll()
        assertTrue(board.playing.value.isEmpty())
        waitFor("the speaker off") { router.state.value == OutsideState.OFF }
        assertEquals(listOf(true, false), switch.calls)
        assertFalse(failed)
    }

    @Test fun anUnreachableSpeakerFailsThePlay() = runBlocking {
        switch.answer = false
        var failed = false
        board.toggle(BoardSound.BuiltIn(BuiltInSound.KLAXON), SpeakerRoute.OUTSIDE, 1f) { failed = true }
        assertTrue(failed)
        assertTrue(board.playing.value.isEmpty())
    }

    @Test fun aCustomSoundIsAddedPlayedAndRemoved() = runBlocking {
        val picked = File(app.cacheDir, "beep.wav").apply { writeBytes(SoundSynth.wav(ShortArray(4410))) }
        // The copy is checked before it is kept.
        val copy = File(app.filesDir, "sounds/beep.wav.partial").path
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "100")
        val result = library.add(listOf(Uri.fromFile(picked)))
        val added = (result as AddSoundResult.Added).added.single()
        assertEquals("beep", added.title)
        assertEquals(listOf(added), library.custom.value)

        var failed = false
        board.toggle(added, SpeakerRoute.INSIDE, 1f) { failed = true }
        assertEquals(setOf(added.key), board.playing.value)
        board.toggle(added, SpeakerRoute.INSIDE, 1f) { failed = true }
        assertFalse(failed)

        library.remove(added)
        assertTrue(library.custom.value.isEmpty())
        assertFalse(File(app.filesDir, "sounds/beep.wav").exists())
        // A removed file no longer plays.
        board.toggle(added, SpeakerRoute.INSIDE, 1f) { failed = true }
        assertTrue(failed)
    }

    @Test fun aFileThatIsNotAudioIsRefused() = runBlocking {
        val picked = File(app.cacheDir, "notes.txt").apply { writeText("not a sound") }
        assertEquals(AddSoundResult.Undecodable, library.add(listOf(Uri.fromFile(picked))))
        assertTrue(library.custom.value.isEmpty())
    }
}
