package com.welriro.wolfos.data.files

import android.app.Application
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.privilege.PrivilegeManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.nio.file.Files

/** The file browser's shell path against the car's stand-in (stubs/device) on 127.0.0.1:5555. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class FilesRepositoryTest : OnTheCar() {

    @Test
    fun listsAFolderPreviewsTextAndStagesAnImage() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val privilege = PrivilegeManager(context)
        assertTrue("connects to the unit", privilege.connect())
        val repository = FilesRepository(context, privilege)

        val listing = repository.list("/sdcard/trip/") as ListingResult.Success
        val byName = listing.entries.associateBy { it.name }
        assertEquals(listOf("Music", "shortcut", "notes.txt", "photo.png"), listing.entries.map { it.name })
        assertEquals(EntryType.DIRECTORY, byName.getValue("Music").type)
        assertEquals(EntryType.SYMLINK, byName.getValue("shortcut").type)
        assertEquals("/sdcard/trip/Music", byName.getValue("shortcut").linkTarget)
        assertEquals("/sdcard/trip/notes.txt", byName.getValue("notes.txt").path)
        assertEquals(12L, byName.getValue("notes.txt").size)
        assertTrue(byName.getValue("notes.txt").modified!!.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}")))

        val preview = repository.preview(byName.getValue("notes.txt"))
        assertEquals(PreviewResult.Text("hello\nworld\n", truncated = false), preview)

        val staged = repository.stage(byName.getValue("photo.png")) as StageResult.Ready
        assertArrayEquals(PNG, staged.file.readBytes())
        assertTrue(staged.file.path, staged.file.parentFile!!.name == "opened-files")
        // A file that reads shorter than it was listed is cut short: it is no copy to open.
        device.file("/sdcard/trip/notes.txt").writeText("hello\n")
        val cut = repository.stage(byName.getValue("notes.txt"))
        assertTrue("$cut", cut is StageResult.Error)
        assertEquals(listOf(staged.file.name), staged.file.parentFile!!.list()!!.toList())

        val missing = repository.list("/sdcard/nothing-here")
        assertTrue("$missing", missing is ListingResult.Error)
    }

    companion object {
        /** A few bytes that start like a PNG; the stage step copies bytes, it decodes nothing. */
        private val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D, 1, 2, 3)

        // Runs after OnTheCar has started the unit.
        @BeforeClass
        @JvmStatic
        fun seedTrip() {
            device.file("/sdcard/trip/Music").mkdirs()
            device.file("/sdcard/trip/notes.txt").writeText("hello\nworld\n")
            device.file("/sdcard/trip/photo.png").writeBytes(PNG)
            Files.createSymbolicLink(device.file("/sdcard/trip/shortcut").toPath(), java.io.File("/sdcard/trip/Music").toPath())
        }
    }
}
