package com.welriro.wolfos.ui.sounds

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AudioFile
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.StopCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.BoardSound
import com.welriro.wolfos.ui.components.ScreenActionStack
import com.welriro.wolfos.ui.components.StackAction

private const val HOLD_TO_TALK_MS = 450L
/**
 * Compared against the box's max width, so exactly 1000dp already gets two columns.
 */
private val TWO_COLUMN_WIDTH = 1000.dp
private val TILE_MIN_WIDTH = 124.dp
private val TALK_BUTTON_SIZE = 96.dp

@Composable
fun SoundsScreen(
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    viewModel: SoundsViewModel = viewModel(factory = SoundsViewModel.Factory),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Holds the custom sound whose delete dialog is open. Null means no dialog is shown.
    var editing by remember { mutableStateOf<BoardSound.Custom?>(null) }

    // Keyed on the view model, so messages are collected once per instance and not restarted on
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.messages.collect { message ->
            Toast.makeText(context, context.getString(message.stringRes), Toast.LENGTH_SHORT).show()
        }
    }

    // Both launchers share this handler. A cancelled pick gives an empty list, which is passed on
    // as is.
    val onPicked: (List<Uri>) -> Unit = { uris -> viewModel.add(uris) }
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenMultipleDocuments(),
        onResult = onPicked,
    )
    // Registered on every composition even when unused, because launchers must be remembered
    // unconditionally to keep their registration stable.
    val legacyPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetMultipleContents(),
        onResult = onPicked,
    )

    val onAdd: () -> Unit = {
        // Use the document picker where an app handles it, otherwise the content picker.
        val openDocument = Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("audio/*")
        if (openDocument.resolveActivity(context.packageManager) != null) {
            // The document contract takes an array of MIME types, while the content contract below
            // takes a single type string.
            picker.launch(arrayOf("audio/*"))
        } else {
            legacyPicker.launch("audio/*")
        }
    }

    val direction = LocalLayoutDirection.current
    // Start and end are resolved against the layout direction, so right-to-left layouts swap them.
    // An 8dp start inset becomes 24dp.
    val itemPaddings = PaddingValues(
        start = contentPadding.calculateStartPadding(direction) + 16.dp,
        top = contentPadding.calculateTopPadding() + 4.dp,
        end = contentPadding.calculateEndPadding(direction) + 16.dp,
        bottom = contentPadding.calculateBottomPadding() + 16.dp,
    )

    ScreenActionStack(
        actions = listOf(
            StackAction(
                icon = Icons.Rounded.AudioFile,
                contentDescription = stringResource(R.string.sounds_add),
                onClick = onAdd,
                // Blocked while an add is still in progress.
                enabled = !state.adding,
            ),
            StackAction(
                icon = Icons.Rounded.StopCircle,
                contentDescription = stringResource(R.string.sounds_stop_all),
                onClick = viewModel::stopAll,
                enabled = state.playing.isNotEmpty(),
            ),
        ),
    ) {
        BoxWithConstraints(modifier) {
            // Defined once so both layouts show the same board and differ only in the modifier
            // passed in.
            val board: @Composable (Modifier) -> Unit = { boardModifier ->
                SoundBoard(
                    state = state,
                    contentPadding = itemPaddings,
                    modifier = boardModifier,
                    onAdd = onAdd,
                    onLongPress = { custom -> editing = custom },
                )
            }

            // Wide screens put the talk pad beside the board, narrow ones above it.
            if (maxWidth >= TWO_COLUMN_WIDTH) {
                Row(Modifier.fillMaxSize()) {
                    TalkPad(
                        state = state,
                        onStart = viewModel::talk,
                        onStop = viewModel::stopTalking,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                    )
                    // Weights 1 to 2 give the talk pad a third of the width. At 1200dp that is
                    // 400dp for the pad and 800dp for the board.
                    board(Modifier.weight(2f).fillMaxHeight())
                }
            } else {
                Column(Modifier.fillMaxSize()) {
                    TalkPad(
                        state = state,
                        onStart = viewModel::talk,
                        onStop = viewModel::stopTalking,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The board fills whatever height the talk pad leaves.
                    board(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }
    }

    // Only custom sounds can reach this dialog. Clearing the state after removal closes it.
    editing?.let { sound ->
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.remove(sound)
                        editing = null
                    },
                ) {
                    // No description, because the text beside it already names the action.
                    Icon(Icons.Rounded.DeleteOutline, contentDescription = null)
                    Text(stringResource(R.string.dialog_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }) {
                    Text(stringResource(R.string.dialog_cancel))
                }
            },
            title = { Text(stringResource(R.string.custom_edit_title)) },
            text = { Text(sound.label) },
        )
    }
}
