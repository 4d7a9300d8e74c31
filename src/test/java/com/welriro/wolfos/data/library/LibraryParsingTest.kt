package com.welriro.wolfos.data.library

import android.app.Application
import com.welriro.wolfos.core.model.WallpaperKind
import java.net.ConnectException
import java.security.MessageDigest
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The catalogue's JSON rules: pages, rows, counts, failures and the SHA-256 check. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class LibraryParsingTest {

    @Test
    fun aPageIsAnObjectWithItemsOrABareArrayAndAnythingElseIsEmpty() {
        val paged = parsePage("""{"items":[{"name":"A","apk_url":"http://x/a.apk"}],"nextCursor":"c2"}""", ::parseApps)
        assertEquals(listOf("http://x/a.apk"), paged.items.map { it.id })
        assertEquals("c2", paged.nextCursor)

        val last = parsePage("""  [{"name":"B","apk_url":"http://x/b.apk","id":"b"}]""", ::parseApps)
        assertEquals(listOf("b"), last.items.map { it.id })
        assertNull(last.nextCursor)

        assertNull(parsePage("""{"items":[],"nextCursor":null}""", ::parseApps).nextCursor)
        assertTrue(parsePage("<html>busy</html>", ::parseApps).items.isEmpty())
    }

    @Test(expected = JSONException::class)
    fun aBrokenJsonPageIsNotSwallowed() {
        parsePage("""{"items": [""", ::parseApps)
    }

    @Test
    fun rowsWithoutANameOrDownloadAreDroppedAndBlankOrNullTextIsAbsent() {
        val apps = parseApps(
            """[{"name":"Notes","apk_url":"http://x/n.apk","id":"n","version_name":"null","category":" ",
                 "version_code":0,"size_bytes":-1,"package_name":"org.n"},
                {"name":"","apk_url":"http://x/e.apk"},{"apk_url":"http://x/f.apk"},{"name":"G"},7]""",
        )
        assertEquals(1, apps.size)
        val notes = apps.single()
        assertEquals("org.n", notes.packageName)
        assertNull(notes.versionName)
        assertNull(notes.category)
        assertNull(notes.versionCode)
        assertNull(notes.sizeBytes)

        val walls = parseWallpapers("""[{"name":"V","url":"http://x/v.mp4","kind":"video","size_bytes":5},
            {"name":"I","url":"http://x/i.png","kind":"still"}]""")
        assertEquals(listOf(WallpaperKind.VIDEO, WallpaperKind.IMAGE), walls.map { it.kind })
        assertEquals(5L, walls[0].sizeBytes)
    }

    @Test
    fun countsNeedATotal() {
        assertEquals(LibraryCounts(4, images = 3, videos = 1), parseCounts("""{"count":4,"images":3,"videos":1}"""))
        assertEquals(LibraryCounts(2), parseCounts("""{"total":2,"images":-3}"""))
        assertNull(parseCounts("""{"images":3}"""))
        assertNull(parseCounts("nope"))
    }

    @Test
    fun connectionFailuresAreOfflineAndTheRestUnavailable() {
        assertEquals(LibraryFailure.OFFLINE, failureReason(ConnectException()))
        assertEquals(LibraryFailure.UNAVAILABLE, failureReason(IllegalStateException()))
    }

    @Test
    fun sha256IsComparedAsLowercaseHexAndAbsentMeansUnchecked() {
        val digest = MessageDigest.getInstance("SHA-256").digest("wolf".toByteArray())
        val hex = digest.joinToString("") { "%02x".format(it) }
        assertTrue(sha256Matches(" ${hex.uppercase()} ", digest))
        assertTrue(sha256Matches(null, digest))
        assertTrue(sha256Matches("", digest))
        assertFalse(sha256Matches("0".repeat(64), digest))
    }
}
