package com.welriro.wolfos.ui.sounds

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welriro.wolfos.R
import com.welriro.wolfos.ui.theme.GlassPalette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Diameter of the round talk button. */
private val TALK_BUTTON_SIZE = 96.dp
/**
 * Talk card body: a round hold-to-talk button beside a title and hint that switch to a level meter
 * and stop hint while talkingState is true.
 */
@Composable
private fun ColumnScope.talkOutsideCardContent(
    palette: GlassPalette,
    model: SoundsViewModel,
    micGranted: State<Boolean>,
    scope: CoroutineScope,
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    talkingState: State<Boolean>,
) {
    // Round button on the left, text column on the right, both centred vertically.
    Row(
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // stringResource is composable and cannot run inside the semantics lambda, so the label is
        // read here.
        val buttonLabel = stringResource(R.string.sounds_talk_button)
        // Fill and border go from faint to full accent while talking, so the button itself shows
        // that the microphone is live.
        Box(
            modifier = Modifier
                .size(TALK_BUTTON_SIZE)
                .clip(CircleShape)
                .background(if (talkingState.value) palette.accent else palette.accent.copy(alpha = 0.16f))
                .border(2.dp, palette.accent.copy(alpha = if (talkingState.value) 1f else 0.5f), CircleShape)
                .semantics {
                    // Tap gestures alone do not announce a button, so role and label are set for
                    // accessibility services.
                    role = Role.Button
                    contentDescription = buttonLabel
                }
                .pointerInput(model) {
                    // Press-and-hold: talking lasts while the finger is down. tryAwaitRelease
                    // returns on release or on cancel, so stopTalking runs in both cases.
                    detectTapGestures(
                        onPress = {
                            // The microphone permission is requested before talking starts.
                            if (!micGranted.value) {
                                // Without the permission, this press only asks for it. After
                                // granting, the user must press again to talk.
                                launcher.launch(Manifest.permission.RECORD_AUDIO)
                                return@detectTapGestures
                            }
                            scope.launch { model.startTalking(context) }
                            tryAwaitRelease()
                            model.stopTalking()
                        },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // No description here: the Box semantics already carries the button label.
            Icon(
                imageVector = Icons.Rounded.Mic,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = if (talkingState.value) MaterialTheme.colorScheme.onPrimary else palette.accentInk,
            )
        }
        // weight(1f) gives the text column all width left after the button and the 20 dp gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(
                    if (talkingState.value) R.string.sounds_talk_talking
                    else R.string.sounds_talk_title
                ),
                color = if (talkingState.value) palette.accentInk else palette.ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            if (talkingState.value) {
                TalkLevel(model)
                Text(
                    stringResource(R.string.sounds_talk_stop_hint),
                    color = palette.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Text(
                    stringResource(R.string.sounds_talk_hint),
                    color = palette.ink3,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
