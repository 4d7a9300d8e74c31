/*
 * Renders a wallpaper config in Compose: the image branch loads the URI with Coil's async painter
 * and maps the scale mode to a ContentScale, while the video branch builds an ExoPlayer and shows
 * it through a SurfaceView hosted in AndroidView. The player is remembered per URI and scale mode,
 * so changing either builds a new player, and the DisposableEffect keyed on the old one releases
 * it. The SurfaceView is created once. Its holder callback attaches and detaches whichever player
 * is current, and the update block hands an already valid surface to a newly built player.
 */
package com.welriro.wolfos.data.wallpaper

import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import coil3.compose.rememberAsyncImagePainter
import com.welriro.wolfos.core.model.WallpaperConfig
import com.welriro.wolfos.core.model.WallpaperKind
import com.welriro.wolfos.core.model.WallpaperScaleMode

/**
 * Draws one display's wallpaper: an image, or a looping muted video, on a
 * black background.
 */
@Composable
fun PerDisplayWallpaper(
    config: WallpaperConfig,
    modifier: Modifier = Modifier,
) {
    // Because the box fills its space and is painted black, any area that FIT scaling leaves
    // uncovered shows black, as does the whole box while the image is still loading.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        when (config.kind) {
            WallpaperKind.IMAGE -> {
                val painter = rememberAsyncImagePainter(model = config.uri)
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = when (config.scaleMode) {
                        // COVER crops the image so it fills both axes, while FIT scales it to fit
                        // inside the box, so a 16:9 image on a 4:3 screen leaves black bands above
                        // and below.
                        WallpaperScaleMode.COVER -> ContentScale.Crop
                        WallpaperScaleMode.FIT -> ContentScale.Fit
                    },
                )
            }
            WallpaperKind.VIDEO -> VideoWallpaper(config)
        }
    }
}

@Composable
private fun VideoWallpaper(config: WallpaperConfig) {
    val context = LocalContext.current
    val player = remember(config.uri, config.scaleMode) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(config.uri))
            repeatMode = Player.REPEAT_MODE_ALL
            volume = 0f
            videoScalingMode = when (config.scaleMode) {
                WallpaperScaleMode.COVER -> androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                WallpaperScaleMode.FIT -> androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }
            playWhenReady = true
            // prepare() starts loading at once, and because playWhenReady is set, playback starts
            // by itself once enough media is buffered, with no further call needed.
            prepare()
        }
    }
    // The surface callback is registered once, so it reads the current player through this.
    val currentPlayer = rememberUpdatedState(player)
    // Because this is keyed on the player instance, onDispose runs both when the composable leaves
    // and when a URI or scale-mode change replaces the player. The surface is detached before
    // release.
    DisposableEffect(player) {
        onDispose {
            player.setVideoSurface(null)
            player.release()
        }
    }

    AndroidView(
        factory = { viewContext ->
            SurfaceView(viewContext).apply {
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        currentPlayer.value.setVideoSurface(holder.surface)
                    }
                    // A size or format change needs no action, because the player keeps drawing
                    // into the same Surface.
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        currentPlayer.value.setVideoSurface(null)
                    }
                })
            }
        },
        update = { view ->
            // A replacement player gets the surface that already exists.
            if (view.holder.surface.isValid) {
                player.setVideoSurface(view.holder.surface)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
