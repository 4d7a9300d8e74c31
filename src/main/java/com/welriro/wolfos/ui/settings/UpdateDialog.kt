/*
 * Shows the app-update flow as modal dialogs driven by the state from UpdateViewModel. UpdatePopup
 * collects that state, shows a toast when installation passes to the system, and hands the state
 * to UpdateDialog. UpdateDialog picks one dialog for each state type and draws nothing for any
 * other. User actions go back to the view model as callbacks, and the view model then publishes
 * the next state. formatBytes turns the release size into readable text for the availability
 * dialog.
 */
package com.welriro.wolfos.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.UpdateRelease
import com.welriro.wolfos.ui.util.showToast
import java.util.Locale

/**
 * 업데이트 가용 알림과 다운로드/설치 진행 상태를 표시한다.
 */
@Composable
fun UpdatePopup(viewModel: UpdateViewModel) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the popup.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // 설치가 시스템으로 넘어가면 모달 대신 토스트로 안내한다.
    LaunchedEffect(state) {
        // Because the effect is keyed on state, it runs again only when the state value changes.
        // An Installed state therefore raises one toast instead of one per recomposition.
        if (state is UpdateUiState.Installed) {
            context.showToast(context.getString(R.string.update_installing_system))
        }
    }

    UpdateDialog(
        state = state,
        onConfirm = viewModel::downloadAndInstall,
        onLater = viewModel::later,
        onDismiss = viewModel::dismiss,
    )
}

@Composable
private fun UpdateDialog(
    state: UpdateUiState,
    onConfirm: () -> Unit,
    onLater: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each branch matches a state type. Any state without a branch falls to else and renders
    // nothing, so the previous dialog simply disappears. For UpdateFailed, listOfNotNull drops a
    // null detail, so the text then has no trailing blank line. Installing shows a fallback label
    // when appLabel is null and passes a null fraction.
    when (state) {
        is UpdateUiState.Available -> UpdateAvailableDialog(
            release = state.release,
            onConfirm = onConfirm,
            onLater = onLater,
        )
        is UpdateUiState.Downloading -> UpdateProgressDialog(
            body = stringResource(R.string.update_downloading),
            fraction = state.fraction,
        )
        is UpdateUiState.Installing -> UpdateProgressDialog(
            body = state.appLabel?.let { stringResource(R.string.update_installing, it) }
                ?: stringResource(R.string.update_installing_unknown),
            fraction = null,
        )
        is UpdateUiState.NoPrivilege -> UpdateMessageDialog(
            message = stringResource(R.string.update_no_privilege, state.downloadAddress),
            onDismiss = onDismiss,
        )
        is UpdateUiState.UpdateFailed -> UpdateMessageDialog(
            message = listOfNotNull(stringResource(state.messageRes), state.detail)
                .joinToString("\n\n"),
            error = true,
            onDismiss = onDismiss,
        )
        else -> Unit
    }
}

/** 새 버전을 알리고 변경 이력을 보여준 뒤, 다운로드 및 설치를 시작할지 묻는 모달 */
@Composable
private fun UpdateAvailableDialog(
    release: UpdateRelease,
    onConfirm: () -> Unit,
    onLater: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onLater, // 뒤로 가기는 '나중에'와 같이 처리, 바깥 터치로는 닫히지 않음
        properties = DialogProperties(dismissOnClickOutside = false),
        title = {
            val version = release.versionName
            Text(
                if (version != null) {
                    stringResource(R.string.update_available_title, version)
                } else {
                    stringResource(R.string.update_available_title_unknown)
                }
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                // The size line and its spacer sit inside let, so an unknown size leaves no empty
                // gap above the changelog.
                release.sizeBytes?.let { size ->
                    Text(
                        stringResource(R.string.update_download_size, formatBytes(size)),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                val notes = release.changelog
                // isNullOrBlank sends null, empty and whitespace-only changelogs to the
                // placeholder text.
                if (notes.isNullOrBlank()) {
                    Text(
                        stringResource(R.string.update_no_changelog),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    Text(notes, style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            Button(onClick = onConfirm) { Text(stringResource(R.string.update_download_install)) }
        },
        dismissButton = {
            TextButton(onClick = onLater) { Text(stringResource(R.string.update_later)) }
        },
    )
}

/** 다운로드/설치 진행 상태를 보여주는 모달 — 사용자가 임의로 닫을 수 없다 */
@Composable
private fun UpdateProgressDialog(body: String, fraction: Float?) {
    // The no-op dismiss handler and the empty confirm button leave the user no way to close this
    // dialog. It goes away only when the state moves on.
    AlertDialog(
        onDismissRequest = { },
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column {
                Text(body, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                // A known fraction draws a determinate bar. The Material3 indicator expects a
                // value from 0 to 1. A null fraction shows the animated indeterminate bar instead.
                if (fraction != null) {
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        },
        confirmButton = { },
    )
}

/** 사용자가 확인을 누르거나 닫을 때까지 유지하는 안내 모달 */
@Composable
private fun UpdateMessageDialog(
    message: String,
    error: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Back, an outside tap and the Close button all call the same onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        },
        confirmButton = {
            Button(onClick = onDismiss) { Text(stringResource(R.string.close)) }
        },
    )
}

/** 크기 정보를 1024 단위로 나누어 KB/MB/GB 중 알맞은 단위로 변환한다. */
private fun formatBytes(bytes: Long): String {
    // Values under 1024 are shown as whole bytes without decimals, for example 512 gives "512 B".
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    // Dividing once before the loop means any value from 1024 up starts in KB.
    var value = bytes.toDouble() / 1024
    var unit = 0
    // The loop stops at GB, so larger sizes stay in GB. For example, 2^40 bytes gives "1024 GB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Values of 100 or more drop the decimal, for example 150 MB shows as "150 MB", while 1536
    // bytes gives "1.5 KB". The default locale may use a comma as the decimal separator.
    val formatted = if (value >= 100) "%.0f".format(Locale.getDefault(), value)
    else "%.1f".format(Locale.getDefault(), value)
    return "$formatted ${units[unit]}"
}
