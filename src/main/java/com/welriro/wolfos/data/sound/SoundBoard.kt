package com.welriro.wolfos.data.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.welriro.wolfos.core.model.BoardSound
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.File

/**
 * Plays board sounds: one player per speaker the route asks for, the outside speaker held from
 * the router while any sound plays on it. Called on the main thread.
 */
class SoundBoard(
    private val context: Context,
    private val library: SoundLibrary,
    private val router: OutsideSpeakerRouter,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val _playing = MutableStateFlow<Set<String>>(emptySet())
    /** Keys of the sounds playing or starting. */
    val playing: StateFlow<Set<String>> = _playing.asStateFlow()

    private val players = HashMap<String, List<MediaPlayer>>()
    /** Keys of the sounds that play on the outside speaker. */
    private val outside = HashSet<String>()

    /** Stops [sound] if it plays, else plays it on [route] at [volume] 0..1. */
    suspend fun toggle(sound: BoardSound, route: SpeakerRoute, volume: Float, onFailed: () -> Unit) {
        val key = sound.key
        if (key in _playing.value) {
            stop(key)
            return
        }
        _playing.update { it + key }
        val file = library.fileOf(sound)
        if (file == null) {
            finished(key)
            onFailed()
            return
        }
        if (route != SpeakerRoute.INSIDE) {
            outside += key
            // Stopped while the speaker was being switched, or the speaker is out of reach.
            if (!router.hold(this) || key !in _playing.value) {
                val refused = key in _playing.value
                finished(key)
                if (refused) onFailed()
                return
            }
        }
        // Stopped while the file was being made.
        if (key !in _playing.value) {
            finished(key)
            return
        }
        val wanted = buildList {
            if (route != SpeakerRoute.OUTSIDE) add(INSIDE)
            if (route != SpeakerRoute.INSIDE) add(ExteriorSpeaker.attributes)
        }
        val opened = ArrayList<MediaPlayer>()
        // Players that started before one failed are handed to finished(), which releases them.
        val started = runCatching {
            wanted.map { open(file, it, volume, key, onFailed).also(opened::add) }
        }
        started.onSuccess { players[key] = it }.onFailure {
            Log.w(TAG, "could not play $key", it)
            players[key] = opened
            finished(key)
            onFailed()
        }
    }

    /** Stops every sound. */
    fun stopAll() {
        for (key in _playing.value) stop(key)
    }

    private fun stop(key: String) = finished(key)

    private fun open(file: File, attributes: AudioAttributes, volume: Float, key: String, onFailed: () -> Unit) =
        MediaPlayer().apply {
            try {
                setAudioAttributes(attributes)
                setDataSource(file.path)
                setVolume(volume, volume)
                setOnCompletionListener { finished(key) }
                setOnErrorListener { _, _, _ ->
                    finished(key)
                    onFailed()
                    true
                }
                prepare()
                start()
            } catch (e: Exception) {
                release()
                throw e
            }
        }

    /** Releases the players of [key] and, with the last outside sound gone, the speaker. */
    private fun finished(key: String) {
        players.remove(key)?.forEach { player -> runCatching { player.stop() }; player.release() }
        _playing.update { it - key }
        if (outside.remove(key) && outside.isEmpty()) scope.launch { router.release(this@SoundBoard) }
    }

    private companion object {
        const val TAG = "SoundBoard"

        val INSIDE: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
    }
}
