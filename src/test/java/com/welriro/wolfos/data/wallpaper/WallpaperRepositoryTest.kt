package com.welriro.wolfos.data.wallpaper

import android.app.Application
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.net.Uri
import com.welriro.wolfos.core.model.OperationResult
import com.welriro.wolfos.core.model.WallpaperCrop
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperScaleMode
import com.welriro.wolfos.core.model.WallpaperTarget
import com.welriro.wolfos.di.DefaultAppContainer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's wallpaper as the app's container joins it, against Robolectric's WallpaperManager. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class WallpaperRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val repository = DefaultAppContainer(context).wallpaperRepository

    private fun picture(name: String, width: Int, height: Int): Uri {
        val file = File(context.cacheDir, name)
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        return Uri.fromFile(file)
    }

    @Test
    fun setsAnImageOnTheMainScreenThenReframesCropsAndClearsIt() = runBlocking {
        val source = picture("picked.png", 400, 300)
        val set = repository.setWallpaper(0, WallpaperTarget.HOME, source, WallpaperKind.IMAGE, WallpaperScaleMode.COVER)
        assertTrue("$set", set is OperationResult.Success)
        val system = shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertNotNull("the system wallpaper got the bitmap", system)
        val stored = repository.configFor(0, WallpaperTarget.HOME)!!
        assertEquals(WallpaperScaleMode.COVER, stored.scaleMode)
        // The picked file is copied into the app's own storage.
        val copy = File(Uri.parse(stored.uri).path!!)
        assertTrue(copy.path, copy.isFile && copy.name.startsWith("wallpaper_0_HOME_"))

        assertTrue(repository.reframe(0, WallpaperTarget.HOME, WallpaperScaleMode.FIT) !is OperationResult.Failure)
        assertEquals(WallpaperScaleMode.FIT, repository.configFor(0, WallpaperTarget.HOME)!!.scaleMode)

        val crop = WallpaperCrop(0.25f, 0.25f, 0.75f, 0.75f)
        val cropped = repository.applyCrop(0, WallpaperTarget.HOME, crop, 800, 450)
        assertTrue("$cropped", cropped !is OperationResult.Failure)
        val afterCrop = repository.configFor(0, WallpaperTarget.HOME)!!
        assertEquals(crop, afterCrop.crop)
        assertEquals(stored.uri, afterCrop.sourceUri)
        assertTrue(afterCrop.uri, afterCrop.uri.contains("wallpaper_0_HOME_crop"))

        // Back to the uncropped original.
        repository.reframe(0, WallpaperTarget.HOME, WallpaperScaleMode.COVER)
        assertEquals(stored.uri, repository.configFor(0, WallpaperTarget.HOME)!!.uri)
        assertNull(repository.configFor(0, WallpaperTarget.HOME)!!.crop)

        repository.clear(0, WallpaperTarget.HOME)
        assertNull(repository.configFor(0, WallpaperTarget.HOME))
        assertFalse(copy.exists())
    }

    @Test
    fun restorePutsTheStoredImageBackAfterSomeoneElseChangedIt() = runBlocking {
        repository.setWallpaper(0, WallpaperTarget.HOME, picture("ours.png", 400, 300), WallpaperKind.IMAGE, WallpaperScaleMode.COVER)
        val manager = WallpaperManager.getInstance(context)
        val ours = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM)
        val theirs = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        manager.setBitmap(theirs, null, true, WallpaperManager.FLAG_SYSTEM)
        assertTrue(ours != manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM))

        assertTrue(repository.restoreMainScreen())
        val shown = shadowOf(manager).getBitmap(WallpaperManager.FLAG_SYSTEM)
        assertTrue("our image is back", shown !== theirs)
    }

    @Test
    fun anotherScreenWithoutItsControllerIsRefusedAndNothingIsStored() = runBlocking {
        val result = repository.setWallpaper(7, WallpaperTarget.HOME, picture("p.png", 10, 10), WallpaperKind.IMAGE, WallpaperScaleMode.COVER)
        assertTrue("$result", result is OperationResult.Failure)
        assertNull(repository.configFor(7, WallpaperTarget.HOME))
    }

    @Test
    fun aConfigSurvivesEncodeAndDecode() {
        val config = com.welriro.wolfos.core.model.WallpaperConfig(
            2, WallpaperTarget.HOME, "file:///x/crop.img", WallpaperKind.IMAGE, WallpaperScaleMode.COVER,
            sourceUri = "file:///x/orig.img", crop = WallpaperCrop(0.1f, 0.2f, 0.9f, 0.8f),
        )
        assertEquals(config, repository.decode("2:HOME", repository.encode(config)))
        assertNull(repository.decode("2", repository.encode(config)))
        assertNull(repository.decode("2:HOME", "{not json"))
    }
}
