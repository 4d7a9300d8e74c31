package com.welriro.wolfos.data.files

import android.app.Application
import com.welriro.wolfos.data.privilege.ExecResult
import com.welriro.wolfos.data.privilege.PrivilegedShell
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The rules behind a listing: the two `ls` parsers, the order, paths, and the type by extension. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class FilesListingRulesTest {

    /** A shell that answers each command from a table, as the unit's toybox would. */
    private class CannedShell(private val answers: Map<String, ExecResult>) : PrivilegedShell {
        val asked = mutableListOf<String>()
        override val isConnected = true
        override val backend = PrivilegedShell.Backend.ADB
        override val uid = PrivilegedShell.UID_SHELL
        override suspend fun connect() = true
        override fun exec(command: String, timeoutMs: Long): ExecResult? {
            asked += command
            return answers[command] ?: ExecResult(127, "${command.substringBefore(' ')}: not found\n")
        }
        override fun execBytes(command: String): ByteArray? = null
        override fun streamShell(command: String, onStdout: (ByteArray) -> Unit, onExit: () -> Unit): AutoCloseable? = null
        override fun pushFile(local: File, remotePath: String, timeoutMs: Long) = false
        override fun disconnect() {}
    }

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun toyboxListingsJoinIntoTypedSortedEntries() = runBlocking {
        val shell = CannedShell(
            mapOf(
                "ls -1aF '/data/local/tmp/'" to ExecResult(0, "./\n../\nzeta.log\nAlpha/\nlink@\nrun.sh*\npipe|\r\n"),
                "ls -la '/data/local/tmp/'" to ExecResult(
                    0,
                    """
                    total 24
                    drwxrwx--x  4 shell shell 4096 2026-12-01 09:05 .
                    drwxr-x--x  4 root  root  4096 2026-11-30 08:00 ..
                    drwxrwx--x  2 shell shell 4096 2026-12-01 09:05 Alpha
                    lrwxrwxrwx  1 shell shell   14 2026-12-02 10:11 link -> /sdcard/Movies
                    -rwxr-xr-x  1 shell shell  321 2026-12-03 11:12 run.sh
                    -rw-rw-rw-  1 shell shell 2048 2026-12-04 12:13 zeta.log
                    prw-rw-rw-  1 shell shell    0 2026-12-05 13:14 pipe
                    """.trimIndent(),
                ),
            ),
        )
        val entries = (FilesRepository(context, shell).list("/data/local/tmp") as ListingResult.Success).entries

        assertEquals(listOf("Alpha", "link", "pipe", "run.sh", "zeta.log"), entries.map { it.name })
        assertEquals(FileEntry("Alpha", "/data/local/tmp/Alpha", EntryType.DIRECTORY, null, "2026-12-01 09:05", null), entries[0])
        assertEquals(FileEntry("link", "/data/local/tmp/link", EntryType.SYMLINK, 14L, "2026-12-02 10:11", "/sdcard/Movies"), entries[1])
        assertEquals(FileEntry("zeta.log", "/data/local/tmp/zeta.log", EntryType.FILE, 2048L, "2026-12-04 12:13", null), entries[4])
    }

    @Test
    fun aFailedListingCarriesTheShellsReasonAndNoShellMeansNotConnected() = runBlocking {
        val shell = CannedShell(mapOf("ls -1aF '/secret/'" to ExecResult(1, "ls: /secret/: Permission denied\n")))
        assertEquals(ListingResult.Error("/secret/: Permission denied"), FilesRepository(context, shell).list("/secret/"))
        // The long listing is not asked for when the name listing failed.
        assertEquals(listOf("ls -1aF '/secret/'"), shell.asked)

        val offline = object : PrivilegedShell by shell {
            override val isConnected = false
        }
        assertEquals(ListingResult.NotConnected, FilesRepository(context, offline).list("/sdcard"))
    }

    @Test
    fun pathsBreakIntoCrumbsAndParents() {
        val repository = FilesRepository(context, CannedShell(emptyMap()))
        assertEquals(
            listOf("/" to "/", "sdcard" to "/sdcard", "Music" to "/sdcard/Music"),
            repository.segmentsOf("/sdcard/Music/").map { it.name to it.path },
        )
        assertEquals("/sdcard", repository.parentOf("/sdcard/Music/"))
        assertEquals("/", repository.parentOf("/sdcard"))
        assertEquals("/", repository.parentOf("/"))
    }

    @Test
    fun kindAndMimeTypeFollowTheExtension() {
        fun entry(name: String) = FileEntry(name, "/sdcard/$name", EntryType.FILE, 1L, null, null)
        assertEquals(FileKind.IMAGE, entry("Photo.JPG").kind())
        assertEquals(FileKind.VIDEO, entry("trip.mp4").kind())
        assertEquals(FileKind.AUDIO, entry("song.mp3").kind())
        assertEquals(FileKind.TEXT, entry("build.prop").kind())
        assertEquals(FileKind.OTHER, entry("app.apk").kind())
        assertEquals(FileKind.OTHER, entry("README").kind())
        assertEquals("image/png", entry("a.png").mimeType())
        assertEquals("*/*", entry("README").mimeType())
    }

    @Test
    fun aPreviewWithANulByteIsBinaryAndAShortReadIsTruncated() = runBlocking {
        val blob = FileEntry("blob.txt", "/sdcard/blob.txt", EntryType.FILE, 4L, null, null)
        val log = FileEntry("big.log", "/sdcard/big.log", EntryType.FILE, 900_000L, null, null)
        val shell = CannedShell(
            mapOf(
                "head -c 131072 '/sdcard/blob.txt'" to ExecResult(0, "ab\u0000c"),
                "head -c 131072 '/sdcard/big.log'" to ExecResult(0, "first lines\n"),
            ),
        )
        val repository = FilesRepository(context, shell)
        assertEquals(PreviewResult.Binary, repository.preview(blob))
        assertEquals(PreviewResult.Text("first lines\n", truncated = true), repository.preview(log))
    }
}
