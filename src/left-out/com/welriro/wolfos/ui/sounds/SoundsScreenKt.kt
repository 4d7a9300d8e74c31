package com.welriro.wolfos.ui.sounds

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SurroundSound
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.ui.components.GlassCard
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.util.showToast
import kotlinx.coroutines.launch

@Composable
internal fun BoardSection(
    model: SoundsViewModel,
    onNew: () -> Unit,
    uiState: State<SoundsUiState>,
    editing: MutableState<BoardSound.Custom?>,
    modifier: Modifier,
) {
    // Read here so a new SoundsUiState value recomposes this section and passes the latest state
    // to BoardCard.
    val state by uiState
    // Each callback is remembered against model, so BoardCard gets the same instances across
    // recompositions until the model changes.
    BoardCard(
        state = state,
        onSelect = remember(model) { model::selectBoard },
        onEdit = remember { { custom: BoardSound.Custom -> editing.value = custom } },
        onNew = onNew,
        onPlay = remember(model) { model::play },
        onLoop = remember(model) { model::toggleLoop },
        onStopAll = remember(model) { model::stopAll },
        modifier = modifier,
    )
}

// Ferme la demande de suppression sans rien retirer.
internal fun dismissRemove(editing: MutableState<BoardSound.Custom?>) {
    editing.value = null
}

@Composable
internal fun RemoveBody(custom: BoardSound.Custom) {
    Text(stringResource(R.string.sounds_remove_body, custom.title))
}

@Composable
internal fun RemoveConfirmButton(
    model: SoundsViewModel,
    custom: BoardSound.Custom,
    editing: MutableState<BoardSound.Custom?>,
) {
    // Rebuilt when model or custom changes, so the click always removes the item shown in the
    // dialog.
    Button(
        onClick = remember(model, custom) {
            {
                // Remove first, then clear editing so the confirmation closes only after the
                // removal has been requested; a null editing means no removal is pending.
                model.remove(custom)
                editing.value = null
            }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.error,
            contentColor = MaterialTheme.colorScheme.onError,
        ),
    ) {
        Text(stringResource(R.string.sounds_remove_confirm))
    }
}

@Composable
internal fun RemoveDismissButton(editing: MutableState<BoardSound.Custom?>) {
    // Cancelling only clears editing, the same as dismissRemove; nothing is removed.
    TextButton(onClick = remember { { editing.value = null } }) {
        Text(stringResource(R.string.sounds_remove_cancel))
    }
}

@Composable
private fun TalkOutsideCard(model: SoundsViewModel) {
    val palette = LocalGlassPalette.current
    val context = LocalContext.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Mirror du flux dans un State, lisible depuis le geste
    // sans relancer pointerInput.
    val isTalking by model.talking.collectAsStateWithLifecycle()
    val talking by androidx.compose.runtime.rememberUpdatedState(isTalking)
    val micPermission = androidx.activity.compose.rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val message = context.getString(
            if (granted) R.string.sounds_talk_allowed else R.string.sounds_talk_no_mic,
        )
        // The grant callback only reports the outcome with a toast and does not start talking.
        context.showToast(message)
    }
    // Coupe le mic quand la carte quitte la composition.
    androidx.compose.runtime.DisposableEffect(model){
        // Also runs when model changes, because the effect is keyed on it, so the previous model's
        // mic is stopped too.
        onDispose { model.onTalkStop() }
    }
    GlassCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        containerColor = if (isTalking) {
            // The accent tint marks the card while the flow reports talking; otherwise it uses the
            // neutral surface.
            palette.accent.copy(alpha = 0.16f)
        } else {
            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f)
        },
        borderColor = if (isTalking) {
            palette.accent.copy(alpha = 0.6f)
        } else {
            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.SurroundSound,
                    contentDescription = null,
                    tint = palette.accent,
                    modifier = Modifier.size(22.dp)
                )
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        stringResource(R.string.sounds_talk_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        stringResource(R.string.sounds_talk_sub),
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.80f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            Text(
                stringResource(R.string.sounds_talk_howto),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
            Box(
                modifier = Modifier.fillMaxWidth().height(168.dp)
                    .clip(RoundedCornerShape(22.dp)).background(
                        Brush.linearGradient(
                            listOf(palette.accent, palette.accent.copy(alpha = 0.8f), palette.accent.copy(alpha = 0.6f))
                        )
                    )
                    .pointerInput(model) {
                        // The permission is checked on every press, so a grant given mid-session
                        // is picked up on the next press without restarting the gesture detector.
                        detectTapGestures(
                            onPress = {
                                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                    context.showToast(context.getString(R.string.sounds_talk_need_mic))
                                    micPermission.launch(android.Manifest.permission.RECORD_AUDIO)
                                    // Without the mic permission the press never starts talking;
                                    // after the user grants it they must press again, since the
                                    // request result only shows a toast.
                                    return@detectTapGestures
                                }
                                scope.launch { model.onTalkStart() }
                                tryAwaitRelease()
                                scope.launch { model.onTalkStop() }
                            })
                    }
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(
                        Icons.Outlined.SurroundSound, null,
                        tint = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.95f)
                    )
                    Text(
                        stringResource(
                            if (isTalking) R.string.sounds_talk_talking else R.string.sounds_talk_listening,
                        ),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }

            }
            Text(
                stringResource(R.string.sounds_talk_note),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
