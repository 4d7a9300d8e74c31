/*
 * Plays a configured video as a muted, endlessly looping live wallpaper. Each engine launches its
 * setup on a shared main-thread scope once its surface exists. Setup reads the video and scale
 * mode from the repository, builds the player and keeps applying later scale changes. Visibility
 * turns playback on and off. Destroying the surface or the engine cancels pending jobs and
 * releases the player, and the service cancels the shared scope when it is destroyed.
 */
package com.welriro.wolfos.data.wallpaper

import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.welriro.wolfos.AppLauncherApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class CarWallpaperService : WallpaperService() {

    /**
     * Resolved on first use from an engine rather than while the service object is being
     * constructed.
     */
    private val repository: WallpaperRepository by lazy {
        (application as AppLauncherApplication).container.wallpaperRepository
    }
    /**
     * SupervisorJob keeps one engine's failing job from cancelling the others, and Main keeps
     * every player call on a single thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onCreateEngine(): Engine = VideoEngine()

    private inner class VideoEngine : Engine() {

        private var player: ExoPlayer? = null
        private var framing: Job? = null
        private var starting: Job? = null

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // Kept so that release() can cancel a setup that is still waiting on the repository.
            starting = scope.launch { start(holder) }
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // While setup is pending there is no player yet, so the visibility is read from
            // isVisible when the player is built.
            player?.playWhenReady = visible
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            release()
            super.onSurfaceDestroyed(holder)
        }

        override fun onDestroy() {
            // Calling release() a second time does nothing, because all fields are already null.
            release()
            super.onDestroy()
        }

        private suspend fun start(holder: SurfaceHolder) {
            val config = repository.liveWallpaperConfig() ?: return
            // If release() ran during the suspending read, setup stops here instead of building a
            // player that nothing would release.
            currentCoroutineContext().ensureActive()
            val exo = ExoPlayer.Builder(this@CarWallpaperService).build()
            exo.setMediaItem(MediaItem.fromUri(config.uri))
            exo.repeatMode = Player.REPEAT_MODE_ALL
            exo.volume = 0f
            exo.videoScalingMode = videoScaling(config.scaleMode)
            exo.setVideoSurface(holder.surface)
            exo.playWhenReady = isVisible
            exo.addListener(RetryOnError(exo))
            exo.prepare()
            // Nothing suspends between the check above and this assignment, so on the main thread
            // release() cannot run in between.
            player = exo

            // Follow later changes of the scale mode while this player lives.
            framing = scope.launch {
                repository.liveWallpaperScale
                    .filterNotNull()
                    .collect { mode -> exo.videoScalingMode = videoScaling(mode) }
            }
        }

        private fun release() {
            // Setup is cancelled first, so it cannot create a player after the release.
            starting?.cancel()
            starting = null
            framing?.cancel()
            framing = null
            player?.apply {
                setVideoSurface(null)
                release()
            }
            player = null
        }

        /**
         * Prepares the player again after a playback error, waiting longer
         * after each consecutive failure. Reaching the ready state resets the
         * count.
         */
        private inner class RetryOnError(
            private val exoPlayer: ExoPlayer,
        ) : Player.Listener {

            private var failures = 0
            private var retry: Job? = null

            override fun onPlayerError(error: PlaybackException) {
                // The delay grows by 2 s per failure: the first waits 2 s, the third 6 s, and from
                // the fifteenth on the 30 s cap applies.
                failures++
                retry?.cancel()
                retry = scope.launch {
                    delay((RETRY_STEP_MS * failures).coerceAtMost(RETRY_MAX_MS))
                    // `prepare()` on the wrong player would resurrect the one
                    // we just destroyed.
                    if (player === exoPlayer) exoPlayer.prepare()
                }
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Reaching the ready state means the next error waits only 2 s again.
                if (playbackState == Player.STATE_READY) failures = 0
            }
        }
    }
}
