package com.welriro.wolfos.data.engine

import android.media.MediaFormat
import android.net.Uri
import com.welriro.wolfos.AppLauncherApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A sound pack of recorded loops: imported through the engine controller, played by the pack voice
 * at the engine's revs, and removed. The platform's decoder is a pass-through of raw PCM here.
 */
@RunWith(RobolectricTestRunner::class)
class PackImportTest {
    private val app get() = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val format = MediaFormat.createAudioFormat("audio/raw", RATE, 1)

    @Before fun decoder() {
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(8192, 8192) { input, output -> output.put(input) })
    }

    /** Half a second of a [hz] tone as a picked file, decodable wherever the pack store copies it. */
    private fun loop(name: String, hz: Double): Uri {
        val pcm = ByteBuffer.allocate(RATE).order(ByteOrder.nativeOrder())
        repeat(RATE / 2) { pcm.putShort((sin(2 * PI * hz * it / RATE) * 12000).toInt().toShort()) }
        val bytes = pcm.array()
        for (dir in listOf("engine_packs/.staging", "engine_packs/nissan_gtr")) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(app.filesDir, "$dir/$name").path), format, bytes)
        }
        return Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun crossings(s: FloatArray) = (2 until s.size step 2).count { (s[it] > 0f) != (s[it - 2] > 0f) }

    @Test fun importPlayAndRemoveAPack() {
        val controller = app.container.engineSoundController
        val results = mutableListOf<PackImport>()
        val listening = CoroutineScope(Dispatchers.IO)
        // Undispatched, so the collector is subscribed before any import can emit.
        listening.launch(start = CoroutineStart.UNDISPATCHED) {
            controller.packResults.collect { results += it }
        }
        waitFor("the settings") { controller.state.value.loaded }
        Thread.sleep(200)

        controller.importPack(listOf(loop("gt-1000.wav", 200.0), loop("gt-3500.wav", 300.0), loop("gt-6000 off.wav", 400.0)))
        waitFor("the import") { results.isNotEmpty() }
        assertEquals(PackImport.Added(PackInfo("gt", 3, 1000, 6000), 0), results.single())
        waitFor("the recording") { controller.state.value.playsRecording }
        assertEquals(PackInfo("gt", 3, 1000, 6000), controller.state.value.packs["nissan_gtr"])

        // The pack plays at the engine's revs: below its lowest loop, half the revs sound an octave down.
        val pack = runBlocking { SoundPackStore(app).load("nissan_gtr") }!!
        assertEquals(3, pack.loops.size)
        val voice = SoundPackVoice(48000).apply { setPack(pack) }
        fun play(rpm: Float): FloatArray {
            val frame = EngineFrame().apply { running = true; this.rpm = rpm; load = 0.8f }
            val out = FloatArray(100 * 480)
            val block = FloatArray(480)
            repeat(100) { voice.render(block, 0, 240, frame, 1f); block.copyInto(out, it * 480) }
            return out.copyOfRange(out.size / 2, out.size)
        }
        val low = play(500f)
        val high = play(1000f)
        assertTrue(sqrt(low.map { it * it }.average()) > 0.05)
        assertTrue("${crossings(low)} -> ${crossings(high)}", crossings(high) > crossings(low) * 1.5)

        controller.removePack("nissan_gtr")
        waitFor("the removal") { "nissan_gtr" !in controller.state.value.packs }
        assertFalse(controller.state.value.playsRecording)
        assertFalse(File(app.filesDir, "engine_packs/nissan_gtr").exists())
        listening.cancel()
    }

    @Test fun packsWithoutAudioOrRevsAreRefused() = runBlocking {
        val store = SoundPackStore(app)
        val profile = EngineProfiles.DEFAULT
        val text = Uri.fromFile(File(app.cacheDir, "notes.txt").apply { writeText("x") })
        assertEquals(PackImport.NoAudio, store.import(profile, listOf(text)))
        val a = Uri.fromFile(File(app.cacheDir, "first.wav").apply { writeBytes(ByteArray(10)) })
        val b = Uri.fromFile(File(app.cacheDir, "second.wav").apply { writeBytes(ByteArray(10)) })
        assertEquals(PackImport.NoRevsInNames, store.import(profile, listOf(a, b)))
        assertTrue(store.list().isEmpty())
    }

    @Test fun aZipKeepsItsGoodLoopsPastAnOversizedOrRepeatedOne() = runBlocking {
        val good = File(loop("gt-1000.wav", 200.0).path!!).readBytes()
        val zip = File(app.cacheDir, "mix.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, bytes) in listOf(
                "a/gt-1000.wav" to good,
                "b/gt-1000.wav" to ByteArray(10),
                "gt-3500.wav" to ByteArray(24 * 1024 * 1024 + 1),
            )) {
                out.putNextEntry(ZipEntry(name))
                out.write(bytes)
                out.closeEntry()
            }
        }
        val result = SoundPackStore(app).import(EngineProfiles.DEFAULT, listOf(Uri.fromFile(zip)))
        assertEquals(PackImport.Added(PackInfo("mix", 1, 1000, 1000), 0), result)
    }

    private companion object {
        const val RATE = 48000
    }
}
