package com.welriro.wolfos.data.library

import android.app.Application
import com.sun.net.httpserver.HttpServer
import com.welriro.wolfos.data.web.SiteStandIn
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The library catalogue and its downloads against the site's stand-in (stubs/site). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class LibraryRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun readsTheAppsPageByPageAndResumesADownloadWithRange() = runBlocking {
        val library = LibraryRepository(context, baseUrl = site.base)

        val first = library.apps(limit = 1) as LibraryResult.Success
        assertEquals(listOf("sample-notes"), first.apps.map { it.id })
        val second = library.apps(first.nextCursor, limit = 1) as LibraryResult.Success
        assertEquals(listOf("sample-radio"), second.apps.map { it.id })
        assertNull(second.nextCursor)
        assertEquals(2, library.appCount())
        val notes = first.apps.single()
        assertEquals("org.example.notes", notes.packageName)
        assertEquals("2.1", notes.versionName)

        // A paused download left the first bytes in the cache; resuming asks for the rest.
        val whole = URL(notes.apkUrl).readBytes()
        val partial = File(context.cacheDir, "library/${notes.id}.apk")
        partial.parentFile!!.mkdirs()
        partial.writeBytes(whole.copyOf(whole.size / 2))
        val progress = mutableListOf<Float>()
        val file = library.download(
            notes.id, notes.apkUrl, notes.sizeBytes, "apk", notes.sha256, resume = true,
            onProgress = { progress += it },
        )
        assertNotNull(file)
        assertTrue(whole.contentEquals(file!!.readBytes()))
        assertEquals(1f, progress.last())

        // What is on disk is kept and only the rest is fetched: a 206 is appended as it comes.
        val half = whole.size / 2
        partial.writeBytes(ByteArray(half))
        val appended = library.download(notes.id, notes.apkUrl, notes.sizeBytes, "apk", null, resume = true, onProgress = {})
        assertTrue((ByteArray(half) + whole.copyOfRange(half, whole.size)).contentEquals(appended!!.readBytes()))

        library.discardDownload(notes.id, "apk")
        assertTrue(!file.exists())
    }

    @Test
    fun aFileThatFailsItsSha256IsDeletedAndAMissingServerIsOffline() = runBlocking {
        val library = LibraryRepository(context, baseUrl = site.base)
        val apps = (library.apps() as LibraryResult.Success).apps
        val radio = apps.first { it.id == "sample-radio" }
        val wrong = "0".repeat(64)
        assertNull(library.download(radio.id, radio.apkUrl, radio.sizeBytes, "apk", wrong, onProgress = {}))
        assertTrue(!File(context.cacheDir, "library/${radio.id}.apk").exists())

        val nobody = LibraryRepository(context, baseUrl = "http://127.0.0.1:1")
        assertEquals(LibraryResult.Error(LibraryFailure.OFFLINE), nobody.apps())
        assertNull(nobody.wallpaperCounts())
        assertEquals(LibraryResult.NotConfigured, LibraryRepository(context, baseUrl = "").apps())

        // A page cut off mid-object is an error, not a crash.
        val cut = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        cut.createContext("/") { exchange ->
            val body = "{\"items\":[{\"id\":".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        cut.start()
        val broken = LibraryRepository(context, baseUrl = "http://127.0.0.1:${cut.address.port}")
        assertEquals(WallpaperLibraryResult.Error(LibraryFailure.UNAVAILABLE), broken.wallpapers())
        assertEquals(LibraryResult.Error(LibraryFailure.UNAVAILABLE), broken.apps())
        cut.stop(0)
    }

    @Test
    fun wallpaperCatalogueAndCounts() = runBlocking {
        val library = LibraryRepository(context, baseUrl = site.base)
        val page = library.wallpapers() as WallpaperLibraryResult.Success
        val byId = page.wallpapers.associateBy { it.id }
        assertEquals(setOf("blue-dunes", "night-drive", "red-canyon"), byId.keys)
        assertEquals(LibraryCounts(total = 3, images = 2, videos = 1), library.wallpaperCounts())
        // A video's thumbnail is its preview; an image is its own preview.
        assertEquals(byId.getValue("night-drive").thumbUrl, byId.getValue("night-drive").previewUrl)
        assertEquals(byId.getValue("blue-dunes").url, byId.getValue("blue-dunes").previewUrl)
    }

    companion object {
        private lateinit var site: SiteStandIn

        @BeforeClass @JvmStatic fun startSite() { site = SiteStandIn() }

        @AfterClass @JvmStatic fun stopSite() = site.close()
    }
}
