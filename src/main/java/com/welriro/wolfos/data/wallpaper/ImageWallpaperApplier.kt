/*
 * Sets a user-picked image as the system (home) wallpaper through WallpaperManager, and can also
 * read the current wallpaper or clear it. apply first checks that the manager exists, that
 * wallpapers are supported and that setting them is allowed. It then takes a target size from the
 * wallpaper's desired dimensions and a visible size from the real screen. decodeScaled reads the
 * image bounds, decodes it downsampled by sampleSizeFor, and has scaleInto draw it onto a black
 * bitmap of the target size. Every outcome, including thrown errors, is returned as an
 * OperationResult carrying a CapabilityReason, and each intermediate bitmap is recycled once it is
 * used.
 */
package com.welriro.wolfos.data.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.net.Uri
import com.welriro.wolfos.core.model.CapabilityReason
import com.welriro.wolfos.core.model.OperationResult
import com.welriro.wolfos.core.model.Strategy
import com.welriro.wolfos.core.model.WallpaperScaleMode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 将用户图片作为系统主壁纸应用，走公开 API `WallpaperManager.setBitmap`。
 *
 * 主壁纸缩放：
 * - [WallpaperScaleMode.COVER]：铺满可见屏（居中裁切）；
 * - [WallpaperScaleMode.FIT]：等比适应屏内（黑底留边）。
 */
class ImageWallpaperApplier(
    private val context: Context,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    /**
     * Null when getInstance throws; apply and clear then report WALLPAPER_NOT_SUPPORTED, and
     * current returns null.
     */
    private val wallpaperManager: WallpaperManager? =
        runCatching { WallpaperManager.getInstance(context) }.getOrNull()

    suspend fun apply(uri: Uri, scaleMode: WallpaperScaleMode): OperationResult<Int> =
        withContext(dispatcher) {
            val wm = wallpaperManager
                ?: return@withContext OperationResult.Failure(CapabilityReason.WALLPAPER_NOT_SUPPORTED)
            if (!wm.isWallpaperSupported) {
                return@withContext OperationResult.Failure(CapabilityReason.WALLPAPER_NOT_SUPPORTED)
            }
            if (!wm.isSetWallpaperAllowed) {
                return@withContext OperationResult.Failure(CapabilityReason.MISSING_RUNTIME_PERMISSION)
            }
            // A desired size of 0 or less means the launcher gave no hint, so the display metrics
            // size is used instead.
            val targetWidth = wm.desiredMinimumWidth.takeIf { it > 0 }
                ?: context.resources.displayMetrics.widthPixels
            val targetHeight = wm.desiredMinimumHeight.takeIf { it > 0 }
                ?: context.resources.displayMetrics.heightPixels
            val (realWidth, realHeight) = screenSize()
            // The visible area is clamped to the screen, since the target may be wider for
            // scrolling; e.g. target 2160x1920 on a 1080x2400 screen gives 1080x1920.
            val visibleWidth = minOf(realWidth, targetWidth)
            val visibleHeight = minOf(realHeight, targetHeight)
            // A null result (unreadable or non-image URI) is reported as UNKNOWN.
            val bitmap = decodeScaled(uri, targetWidth, targetHeight, visibleWidth, visibleHeight, scaleMode)
                ?: return@withContext OperationResult.Failure(CapabilityReason.UNKNOWN)
            return@withContext try {
                // setBitmap 设定系统主壁纸。
                val wallpaperId = wm.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                OperationResult.Success(wallpaperId, via = Strategy.PUBLIC_API)
            } catch (securityError: SecurityException) {
                OperationResult.Failure(CapabilityReason.MISSING_RUNTIME_PERMISSION, cause = securityError)
            } catch (error: Throwable) {
                OperationResult.Failure(CapabilityReason.WALLPAPER_NOT_SUPPORTED, cause = error)
            } finally {
                // Runs on success and on failure, since setBitmap has already copied what it needs
                // by then.
                bitmap.recycle()
            }
        }

    /** 读取当前系统主壁纸。 */
    fun current(): MainWallpaper? {
        val wm = wallpaperManager ?: return null
        // Any exception from the id or info lookup yields null rather than a partial snapshot.
        return runCatching {
            MainWallpaper(
                imageId = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM),
                liveComponent = wm.getWallpaperInfo()?.component,
            )
        }.getOrNull()
    }

    /** 清除主壁纸（回到系统默认）。 */
    suspend fun clear(): OperationResult<Unit> = withContext(dispatcher) {
        val wm = wallpaperManager
            ?: return@withContext OperationResult.Failure(CapabilityReason.WALLPAPER_NOT_SUPPORTED)
        runCatching { wm.clear(WallpaperManager.FLAG_SYSTEM) }.fold(
            onSuccess = { OperationResult.Success(Unit, via = Strategy.PUBLIC_API) },
            onFailure = { OperationResult.Failure(CapabilityReason.WALLPAPER_NOT_SUPPORTED, cause = it) },
        )
    }

    /** 真实物理屏尺寸，取不到时退回 displayMetrics。 */
    private fun screenSize(): Pair<Int, Int> {
        val realSize = Point()
        val displayManager = context.getSystemService(DisplayManager::class.java)
        val display = displayManager?.getDisplay(android.view.Display.DEFAULT_DISPLAY)
        display?.getRealSize(realSize)
        // getRealSize leaves the Point at 0x0 when no display is found, which sends control to the
        // metrics fallback.
        if (realSize.x > 0 && realSize.y > 0) return realSize.x to realSize.y
        val dm = context.resources.displayMetrics
        return dm.widthPixels to dm.heightPixels
    }

    /** 解码并按目标尺寸降采样，避免大图 OOM。 */
    private fun decodeScaled(
        uri: Uri,
        targetWidth: Int,
        targetHeight: Int,
        visibleWidth: Int,
        visibleHeight: Int,
        scaleMode: WallpaperScaleMode,
    ): Bitmap? {
        // Opens a fresh stream on each call because the bounds pass consumes the first one;
        // returns null on any error.
        fun openBitmap(options: BitmapFactory.Options): Bitmap? =
            runCatching {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                }
            }.getOrNull()

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // 只读取尺寸，返回值恒为 null
        openBitmap(bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        // BitmapFactory reports a non-positive size when the stream is not a decodable image.
        if (srcW <= 0 || srcH <= 0) return null

        val decode = BitmapFactory.Options().apply {
            // Sampling uses the visible size, so the decoded bitmap is never reduced below what
            // the screen shows.
            inSampleSize = sampleSizeFor(srcW, srcH, visibleWidth, visibleHeight)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = openBitmap(decode) ?: return null
        return try {
            scaleInto(decoded, targetWidth, targetHeight, visibleWidth, visibleHeight, scaleMode)
        } finally {
            // scaleInto always draws into a new bitmap, so the decoded source can be freed even
            // when scaling throws.
            if (!decoded.isRecycled) decoded.recycle()
        }
    }

    private fun sampleSizeFor(srcW: Int, srcH: Int, targetW: Int, targetH: Int): Int {
        var sample = 1
        // Doubles while both halved sides still reach the target; a 4000x6000 source with a
        // 1080x1920 target stops at 2, because 1000 < 1080 at 4.
        while (srcW / (sample * 2) >= targetW && srcH / (sample * 2) >= targetH) sample *= 2
        return sample
    }

    /**
     * 按缩放模式生成与目标同尺寸的 bitmap：COVER 铺满可见屏（居中裁切），FIT 等比适应。
     */
    private fun scaleInto(
        source: Bitmap,
        targetWidth: Int,
        targetHeight: Int,
        visibleWidth: Int,
        visibleHeight: Int,
        scaleMode: WallpaperScaleMode,
    ): Bitmap {
        // Scale comes from the visible area, while placement is centred in the full target. With
        // COVER, a 2000x3000 source on 1080x1920 scales by 0.64 to 1280x1920, giving left = -100
        // in a 1080-wide target. FIT uses 0.54 instead, giving 1080x1620 with top = 150.
        val scaleX = visibleWidth.toFloat() / source.width
        val scaleY = visibleHeight.toFloat() / source.height
        val scale = when (scaleMode) {
            WallpaperScaleMode.COVER -> maxOf(scaleX, scaleY)
            WallpaperScaleMode.FIT -> minOf(scaleX, scaleY)
        }
        val drawW = (source.width * scale).toInt().coerceAtLeast(1)
        val drawH = (source.height * scale).toInt().coerceAtLeast(1)
        val left = (targetWidth - drawW) / 2
        val top = (targetHeight - drawH) / 2
        val result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // Black also fills any part of the target outside the drawn image, not only FIT margins.
        canvas.drawColor(android.graphics.Color.BLACK) // FIT 留边
        // A null source rect draws the whole source; negative offsets crop it at the canvas edges.
        canvas.drawBitmap(source, null, Rect(left, top, left + drawW, top + drawH), null)
        return result
    }
}
