package com.welriro.wolfos.ui.sounds

import android.Manifest
import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.util.showToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Press handling for the talk button. */
private class TalkPointerHandler(
    private val viewModel: SoundsViewModel,
    private val coroutineScope: CoroutineScope,
    private val talkingNow: State<Boolean>,
    private val context: Context,
    private val askForMic: ManagedActivityResultLauncher<String, Boolean>,
) : PointerInputEventHandler {
    override suspend fun invoke(p1: PointerInputScope) {
        p1.detectTapGestures(
            onPress = {
                if (isTalking(talkingNow)) {
                    // A press while talking ends the talk.
                    viewModel.stopTalking()
                } else if (viewModel.hasMicrophone()) {
                    viewModel.startTalking()
                    // Hold to talk; a quick tap keeps talking until the next press.
                    val pressedAt = SystemClock.uptimeMillis()
                    // False when the gesture is cancelled rather than lifted; a cancelled press
                    // always stops talking so it can't stay latched on.
                    val released = tryAwaitRelease()
                    // 450 ms splits hold from tap: held for 600 ms stops on release; lifted after
                    // 300 ms keeps talking until the next press.
                    val heldLong = (SystemClock.uptimeMillis() - pressedAt) >= 450
                    if (!released || heldLong) {
                        viewModel.stopTalking()
                    }
                } else {
                    // No microphone access yet: try to grant it, otherwise
                    // ask for RECORD_AUDIO.
                    coroutineScope.launch {
                        if (viewModel.grantMicrophone()) {
                            context.showToast(context.getString(R.string.sounds_talk_allowed))
                        } else {
                            // Only reached when access couldn't be granted directly; the system
                            // dialog's answer goes to askForMic.
                            askForMic.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                }
            },
        )
    }
}

/** True while the car talk audio is held. */
private fun isTalking(talkingNow: State<Boolean>): Boolean = talkingNow.value
