/*
 * Renders the sounds screen. It gets a SoundsViewModel built from the application object, collects
 * its UI state and lets the user pick an audio file whose Uri is passed to importSound. The picker
 * tries OpenDocument first, then GetContent, then shows a toast. Inside ScreenActionStack, the
 * available width chooses either two independently scrolling columns or one scrolling column. Both
 * layouts use the same filePicker lambda, so the picker gets the same arguments either way.
 */
package com.welriro.wolfos.ui.sounds

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.WolfOSApp
import com.welriro.wolfos.ui.util.showToast

// From this width on the screen switches to the two-column layout.
private val TWO_COLUMN_WIDTH = 1000.dp

@Composable
fun SoundsScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context: Context = LocalContext.current
    // The factory is only used when no SoundsViewModel exists yet for this owner, so the same
    // model survives recomposition and configuration changes.
    val model: SoundsViewModel = viewModel(
        factory = SoundsViewModel.Factory(WolfOSApp.get(context)),
    )
    // Collection pauses while the lifecycle is below STARTED, and ui keeps its last value until
    // collection resumes.
    val ui: SoundsUiState by model.ui.collectAsStateWithLifecycle()
    var pickerScopeVisible by remember { mutableStateOf(false) }

    val contentPadding = PaddingValues(16.dp)

    // A cancelled pick yields a null Uri, which is ignored, so importSound only receives real
    // selections.
    val openDocument = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri?.let { model.importSound(it) }
    }
    val getContent = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { model.importSound(it) }
    }

    // Falls back to GetContent when no document picker is available, and to a toast when neither is.
    val openPicker: () -> Unit = remember(openDocument, getContent, context) {
        {
            runCatching { openDocument.launch(arrayOf("audio/*")) }.onFailure {
                runCatching { getContent.launch("audio/*") }.onFailure {
                    context.showToast(context.getString(R.string.sounds_no_picker))
                }
            }
        }
    }

    ScreenActionStack(onBack = onBack) {
        BoxWithConstraints(
            modifier
                .fillMaxSize()
                .padding(contentPadding)
        ) {
            val filePicker: @Composable (Modifier) -> Unit = { m ->
                FilePickerContent(
                    model = model,
                    onPick = openPicker,
                    ui = ui,
                    onScopeVisibleChange = { visible -> pickerScopeVisible = visible },
                    modifier = m
                )
            }
            // maxWidth is measured inside the 16 dp padding on each side, so a 1030 dp wide area
            // gives 998 dp and still gets the single-column layout.
            if (maxWidth >= TWO_COLUMN_WIDTH) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Weights 1.2 and 0.8 split the width left after the 16 dp gap 60/40, and each
                    // column remembers its own scroll state.
                    Column(
                        modifier = Modifier
                            .weight(1.2f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        filePicker(Modifier.fillMaxWidth())
                    }
                    Column(
                        modifier = Modifier
                            .weight(0.8f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        TalkOutsideCard(model)
                        OutsideSpeakerCard(ui)
                    }
                }
            } else {
                // In the narrow layout the talk card comes first, then the picker, then the
                // speaker card.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    TalkOutsideCard(model)
                    filePicker(Modifier.fillMaxWidth())
                    OutsideSpeakerCard(ui)
                }
            }
        }
    }
}
